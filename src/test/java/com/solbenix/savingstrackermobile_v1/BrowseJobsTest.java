/*
 * Drives the browse-transactions screen of a launched MainActivity the way a user would, then
 * checks the list rows, counts, chart and filter results. Each test builds its data with two
 * helpers. saving() creates a saving through the add page and reads its id back from
 * SavingsRepository, and trx() writes one transaction straight into that saving's database through
 * TransaksiModel. The screen is read back with column(), title() and count(), which walk or poll
 * the live view tree. The field a holds the activity for the running test, and Ui.launch() must
 * set it before any helper is called.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Browsing transactions and drilling down, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * Parses and formats yyyy-MM-dd in the default time zone, so a date string made by day() comes
     * back through trx() as the same calendar day.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private MainActivity a;

    /** Adds a saving from home as a user does; returns its id. */
    private int saving(String name) throws Exception {
        Ui.tap(a, "Tambah Simpanan");
        Ui.type(a, R.id.tsmp_txtNama, name);
        Ui.tap(a, R.id.tsmp_btnTambah);
        SavingsRepository repo = a.getSavingsStore();
        // The add page does not hand back an id, so the saving is found by its name. SparseArray
        // walks its keys in ascending order, so with duplicate names the lowest id is returned.
        SparseArray<SavingsRepository.SavingsItem> all = repo.getAllSavings(repo.getMainDb());
        for (int i = 0; i < all.size(); i++)
            if (all.valueAt(i).name.equals(name)) return all.keyAt(i);
        // Reached only when no stored saving has this name, for example when the add page did not
        // store it.
        throw new AssertionError("no saving " + name);
    }

    /** Adds transactions to a saving through the app's model, balances recalculated. */
    private void trx(int simpananId, String date, String ket, double debet, double kredit, String... tags) throws Exception {
        TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
        // A malformed date makes DAY.parse throw ParseException, which fails the test through the
        // throws clause.
        t.tanggal = DAY.parse(date);
        t.keterangan = ket;
        t.debet = debet;
        t.kredit = kredit;
        // Copying into a new ArrayList keeps the tag list modifiable; with no tags it is empty,
        // not null.
        t.tags = new ArrayList<>(Arrays.asList(tags));
        TransaksiModel model = a.getTransaksiModel();
        // Each call inserts a one-element list, so several trx() calls are several separate
        // inserts.
        model.insertTransaksi(model.openDatabase(simpananId), a.getTagModel(), true, new ArrayList<>(Arrays.asList(t)));
    }

    /** The day that many months and days from today. */
    private static String day(int months, int days) {
        Calendar cal = Calendar.getInstance();
        // Months are added before days. From 2025-03-15, day(-2, -1) first goes to 2025-01-15 and
        // then to 2025-01-14. From 2025-03-31, day(-1, 0) gives 2025-02-28, because Calendar
        // clamps the day of the month.
        cal.add(Calendar.MONTH, months);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return DAY.format(cal.getTime());
    }

    /** The texts of the views with this id in the browse list, top to bottom. */
    private List<String> column(int id) {
        List<String> out = new ArrayList<>();
        collect(Ui.view(a, R.id.brws_listTransaksi), id, out);
        return out;
    }

    /**
     * Depth-first in child order, so matches come top to bottom. Only a view's own visibility is
     * checked, so a VISIBLE view inside a hidden parent is still collected. Every view with the id
     * must be a TextView, or the cast throws.
     */
    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private String title() {
        return ((TextView) Ui.view(a, R.id.brws_txtTitle)).getText().toString();
    }

    private String count() throws Exception {
        // The count text can be filled in after the screen opens, so this settles up to 50 times
        // while it is still empty. After that it returns whatever is there, which may be an empty
        // string.
        for (int i = 0; i < 50 && ((TextView) Ui.view(a, R.id.brws_txtDataCount)).getText().length() == 0; i++) Ui.settle();
        return ((TextView) Ui.view(a, R.id.brws_txtDataCount)).getText().toString();
    }

    /** In the open filter dialog: types into a range field and presses Done. */
    private void enter(int id, String text) throws Exception {
        TextView field = Ui.view(a, id);
        field.setText(text);
        // Setting the text alone does not apply the filter. The Done editor action triggers it,
        // and the settle lets the list refresh.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.settle();
    }

    @Test
    public void browseAllSavingsInThreeModesWithChartAndFilter() throws Exception {
        a = Ui.launch();
        int bank = saving("Bank A");
        int wallet = saving("Dompet B");
        // Expected totals: Bank A is 1000 - 200 = 800 and Dompet B is 300, so the total-saldo row
        // reads 1.100,00.
        trx(bank, "2024-12-31", "gaji", 0, 1000, "kerja");
        trx(bank, "2025-01-01", "makan", 200, 0, "makan");
        trx(wallet, "2025-01-15", "isi", 0, 300);

        Ui.tap(a, "Telusuri Transaksi");
        assertEquals("TELUSURI TRANSAKSI", title());
        assertEquals("Menampilkan 3 dari 3 data", count());
        // Newest first across both savings: isi on 2025-01-15, makan on 2025-01-01, gaji on
        // 2024-12-31.
        assertEquals(Arrays.asList("isi", "makan", "gaji"), column(R.id.txtKet));
        assertEquals(Arrays.asList("Dompet B", "Bank A", "Bank A"), column(R.id.txtBank));
        assertEquals("Total saldo Rp 1.100,00", column(R.id.trreg_totalSaldo).get(0));
        View chart = Ui.view(a, R.id.brws_lineChartContainer);
        assertEquals(View.VISIBLE, chart.getVisibility());
        String legend = Ui.shown(a);
        assertTrue(legend, legend.contains("Total Saldo\nBank A\nDompet B\n"));
        ViewGroup item = (ViewGroup) ((ViewGroup) Ui.view(a, R.id.brws_lineChartLegend)).getChildAt(0);
        // The first legend item is the total line; its swatch colour is read from the
        // GradientDrawable behind the item's first child.
        assertEquals(Color.parseColor("#390099"), ((GradientDrawable) item.getChildAt(0).getBackground()).getColor().getDefaultColor());
        Ui.tapRow(a, "Grafik");
        assertEquals(View.GONE, chart.getVisibility());

        Ui.tap(a, "FILTER");
        // While the filter panel is open the FILTER button is disabled; TUTUP re-enables it at the
        // end of the test.
        assertFalse(Ui.view(a, R.id.brws_btnFilter).isEnabled());
        // Tapping Dompet B's row removes its one transaction, leaving Bank A's two.
        Ui.tapRow(a, "Dompet B");
        assertEquals(Arrays.asList("makan", "gaji"), column(R.id.txtKet));
        Ui.tapRow(a, "Bulanan");
        // Monthly mode gives one row per month holding that month's net: January is -200 from the
        // debit, December is +1.000.
        assertEquals(Arrays.asList("Januari 2025", "Desember 2024"), column(R.id.txtBulan));
        assertEquals(Arrays.asList("-200,00", "1.000,00"), column(R.id.txtVal));
        Ui.tapRow(a, "Tahunan");
        assertEquals(Arrays.asList("2025", "2024"), column(R.id.txtBulan));
        Ui.tap(a, "TUTUP");
        // After closing, the count reflects the narrowed list of the two Bank A transactions.
        assertEquals("Menampilkan 2 dari 2 data", count());
        assertTrue(Ui.view(a, R.id.brws_btnFilter).isEnabled());
    }

    @Test
    public void drillDownToTagYearAndMonth() throws Exception {
        a = Ui.launch();
        int bank = saving("Bank A");
        // Only gaji and bonus carry the kerja tag, so the tag page must list exactly bonus and
        // gaji, newest first.
        trx(bank, "2024-11-30", "sewa", 400, 0);
        trx(bank, "2024-12-31", "gaji", 0, 1000, "kerja");
        trx(bank, "2025-01-01", "makan", 200, 0, "makan");
        trx(bank, "2025-02-10", "bonus", 0, 500, "kerja");
        Ui.tap(a, "Telusuri Transaksi");

        Ui.tap(a, "kerja");
        assertEquals("kerja", title());
        assertEquals(Arrays.asList("bonus", "gaji"), column(R.id.txtKet));
        // The filter button is hidden on a drill-down page.
        assertEquals(View.GONE, Ui.view(a, R.id.brws_btnFilter).getVisibility());
        Ui.back(a);

        Ui.tap(a, "FILTER");
        Ui.tapRow(a, "Tahunan");
        Ui.tap(a, "TUTUP");
        // A year row in yearly mode opens a page titled with that year and listing its months;
        // 2024 holds December (gaji) and November (sewa).
        Ui.tapRow(a, "2024");
        assertEquals("2024", title());
        assertEquals(Arrays.asList("Desember 2024", "November 2024"), column(R.id.txtBulan));
        // A month row opens a page with that month's transactions only.
        Ui.tapRow(a, "Desember 2024");
        assertEquals("Desember 2024", title());
        assertEquals(Arrays.asList("gaji"), column(R.id.txtKet));
    }

    @Test
    public void dateFilterKeepsWholeDaysOfRangeLastMonthsAndLastYears() throws Exception {
        a = Ui.launch();
        int bank = saving("Bank A");
        // Five transactions straddle two boundaries: exactly two months ago and the day before it,
        // and exactly twelve months ago and the day before it.
        trx(bank, day(0, 0), "hari ini", 0, 1);
        trx(bank, day(-2, 0), "dua bulan", 0, 1);
        trx(bank, day(-2, -1), "lewat dua bulan", 0, 1);
        trx(bank, day(-12, 0), "setahun", 0, 1);
        trx(bank, day(-12, -1), "lewat setahun", 0, 1);
        Ui.tap(a, "Telusuri Transaksi");
        Ui.tap(a, "FILTER");
        Ui.tapRow(a, "Filter tanggal");

        enter(R.id.fltr_txtDateStart, day(-12, 0));
        enter(R.id.fltr_txtDateEnd, day(-2, 0));
        // Both boundary days of the range are kept whole. Today, which is after the end, and the
        // day before the start are dropped.
        assertEquals(Arrays.asList("dua bulan", "lewat dua bulan", "setahun"), column(R.id.txtKet));

        Ui.tap(a, R.id.fltr_radioLastMonths);
        enter(R.id.fltr_txtLastMonths, "2");
        // The last 2 months reach back to the day exactly two months ago and include it, but not
        // the day before.
        assertEquals(Arrays.asList("hari ini", "dua bulan"), column(R.id.txtKet));

        Ui.tap(a, R.id.fltr_radioLastYears);
        enter(R.id.fltr_txtLastYears, "1");
        // The last 1 year reaches back to the day exactly twelve months ago, so only lewat setahun
        // is dropped.
        assertEquals(Arrays.asList("hari ini", "dua bulan", "lewat dua bulan", "setahun"), column(R.id.txtKet));
    }

    @Test
    public void monthlyAndYearlyModesSumEachSavingsPeriod() throws Exception {
        a = Ui.launch();
        int bank = saving("Bank A");
        int wallet = saving("Dompet B");
        // Per saving and month: Bank A in January is -150 + 50 = -100, Dompet B in January is 300
        // - 20 = 280, and Bank A in December is +1.000.
        trx(bank, "2024-12-05", "gaji", 0, 1000);
        trx(bank, "2025-01-03", "belanja", 150, 0);
        trx(bank, "2025-01-20", "bunga", 0, 50);
        trx(wallet, "2025-01-10", "isi", 0, 300);
        trx(wallet, "2025-01-11", "kopi", 20, 0);
        Ui.tap(a, "Telusuri Transaksi");
        Ui.tap(a, "FILTER");

        Ui.tapRow(a, "Bulanan");
        assertEquals(Arrays.asList("Januari 2025", "Januari 2025", "Desember 2024"), column(R.id.txtBulan));
        assertEquals(Arrays.asList("Bank A", "Dompet B", "Bank A"), column(R.id.txtBank));
        assertEquals(Arrays.asList("-100,00", "280,00", "1.000,00"), column(R.id.txtVal));
        // Each row's saldo is the saving's balance after that period, e.g. Bank A at 1.000 - 100 =
        // 900.
        assertEquals(Arrays.asList("Saldo Rp 900,00", "Saldo Rp 280,00", "Saldo Rp 1.000,00"), column(R.id.txtSaldoVal));
        // Each total adds the row's saldo to the other saving's saldo in the rows below it: 900 +
        // 280 = 1.180, 280 + 1.000 = 1.280, and 1.000 alone for December.
        assertEquals(Arrays.asList("Total saldo Rp 1.180,00", "Total saldo Rp 1.280,00", "Total saldo Rp 1.000,00"),
                column(R.id.trmon_totalSaldo));

        Ui.tapRow(a, "Tahunan");
        // Yearly rows equal the monthly ones here because no saving has more than one month in a
        // year.
        assertEquals(Arrays.asList("2025", "2025", "2024"), column(R.id.txtBulan));
        assertEquals(Arrays.asList("-100,00", "280,00", "1.000,00"), column(R.id.txtVal));
        assertEquals(Arrays.asList("Saldo Rp 900,00", "Saldo Rp 280,00", "Saldo Rp 1.000,00"), column(R.id.txtSaldoVal));
        // The count is of rows in the current mode, 3, not of the five transactions.
        assertEquals("Menampilkan 3 dari 3 data", count());
    }

    @Test
    public void loadMoreFetchesTheNextFiveHundred() throws Exception {
        a = Ui.launch();
        int bank = saving("Bank A");
        ArrayList<TransaksiModel.Transaksi> list = new ArrayList<>();
        // 501 transactions on one day, one more than the first page of 500.
        for (int i = 0; i < 501; i++) {
            TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
            t.tanggal = DAY.parse("2025-01-01");
            t.keterangan = "t" + i;
            t.kredit = 1;
            list.add(t);
        }
        TransaksiModel model = a.getTransaksiModel();
        model.insertTransaksi(model.openDatabase(bank), a.getTagModel(), true, list);
        Ui.tap(a, "Telusuri Transaksi");
        assertEquals("Menampilkan 500 dari 501 data", count());
        ViewGroup rows = (ViewGroup) ((ViewGroup) Ui.view(a, R.id.brws_listTransaksi)).getChildAt(0);
        // Clicking the last row of the list starts loading the next page before the screen is
        // left.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Ui.back(a); // leaves while the next page loads
        // Reopening the screen starts again from the first page of 500.
        Ui.tap(a, "Telusuri Transaksi");
        assertEquals("Menampilkan 500 dari 501 data", count());
        Ui.tapRow(a, "Load more..");
        // The next page can land later, so the count is polled while it still reads 500.
        for (int i = 0; i < 50 && count().contains("500 dari"); i++) Ui.settle();
        assertEquals("Menampilkan 501 dari 501 data", count());
        // Once every row is loaded, the Load more.. row is no longer shown.
        assertFalse(Ui.shown(a).contains("Load more.."));
    }
}
