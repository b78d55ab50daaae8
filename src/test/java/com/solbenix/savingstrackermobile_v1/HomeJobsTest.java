/*
 * Checks the home list and the per-saving page of MainActivity against data written before launch.
 * seed() builds a saving and its transactions with the app's own SavingsRepository, TransaksiModel
 * and TagModel in the external files folder. It then closes them, so the launched activity opens
 * the stores itself; tests therefore seed first and call Ui.launch() afterwards. Home rows are
 * found by their name text through homeRow() and row(), and icons are compared by the drawable
 * resource id that Robolectric records.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Root folder shared by seed() and the folder checks in the delete test; each saving's data
     * lives in a subfolder named by its id.
     */
    static String dir() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /** Seeds a saving (before launch) with the app's own stores; each amount is one transaction, tagged. */
    static int seed(String name, String type, int icon, String tag, double... amounts) {
        Context context = RuntimeEnvironment.getApplication();
        SavingsRepository repo = new SavingsRepository(context, dir());
        TransaksiModel model = new TransaksiModel(context, dir());
        TagModel tags = new TagModel(context, dir());
        // addSavings returns a long; it is narrowed to int because the models take int saving ids.
        int id = (int) repo.addSavings(repo.getMainDb(), name, type, icon);
        ArrayList<TransaksiModel.Transaksi> list = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
            // Dates count back one day (86400000 ms) per remaining amount, so the last amount is
            // dated yesterday and the order follows the arguments. With two amounts, the first is
            // two days back and the second one day back.
            t.tanggal = new Date(System.currentTimeMillis() - (amounts.length - i) * 86400000L);
            t.keterangan = "t" + i;
            // The sign picks the column: 5000 becomes kredit 5000 and -1000 becomes debet 1000, so
            // the balance is the plain sum of the amounts.
            t.kredit = Math.max(amounts[i], 0);
            t.debet = Math.max(-amounts[i], 0);
            // A comma list gives several tags; "liburan,gaji" tags every transaction of the saving
            // with both.
            if (tag != null) t.tags.addAll(java.util.Arrays.asList(tag.split(",")));
            list.add(t);
        }
        // A saving seeded with no amounts gets no transaction insert.
        if (!list.isEmpty()) model.insertTransaksi(model.openDatabase(id), tags, true, list);
        model.closeAll();
        repo.closeAll();
        tags.close();
        return id;
    }

    static LinearLayout homeRow(MainActivity a, String name) {
        LinearLayout list = Ui.view(a, R.id.home_listSimpanan);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child of the home list is taken to be a LinearLayout holding home_rowNama. The
            // first row with this exact name is returned, or null when there is none.
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.home_rowNama)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    static int iconOf(ImageView v) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons can be
        // compared by resource id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Taps the icon at (type row, icon) in AddSavingPage's selector. */
    static void pickIcon(MainActivity a, int type, int icon) throws InterruptedException {
        ViewGroup container = Ui.view(a, R.id.tsmp_containerIconSelector);
        // Type rows sit at odd child positions and icons at even positions within a row, each icon
        // wrapped in a group whose first child is tapped. pickIcon(a, 2, 2) taps child 0 of child
        // 4 of container child 5.
        ViewGroup row = (ViewGroup) container.getChildAt(type * 2 + 1);
        Ui.tap(((ViewGroup) row.getChildAt(icon * 2)).getChildAt(0));
    }

    static boolean shows(MainActivity a, String text) throws InterruptedException {
        return Ui.until(() -> Ui.shown(a).contains(text));
    }

    /** The home row of this saving, once loaded. */
    static LinearLayout row(MainActivity a, String name) throws InterruptedException {
        // Rows can appear after loading, so this waits for one and fails the test if none shows.
        assertTrue(Ui.until(() -> homeRow(a, name) != null));
        return homeRow(a, name);
    }

    static String saldo(MainActivity a) {
        return ((TextView) Ui.view(a, R.id.txtSaldoVal)).getText().toString();
    }

    @Test
    public void homeListsEverySavingWithIconNameAndLatestBalance() throws Exception {
        // BCA's expected balance is 1000 + 500 = 1.500,00; Dompetku has no transactions and shows
        // 0,00.
        seed("BCA", "Tabungan", 2, null, 1000, 500);
        seed("Dompetku", "Dompet", 1, null);
        MainActivity a = Ui.launch();
        LinearLayout bca = row(a, "BCA"), dompet = row(a, "Dompetku");
        assertEquals("Rp 1.500,00", ((TextView) bca.findViewById(R.id.home_rowSaldo)).getText().toString());
        // For these seeds, Tabungan with icon 2 shows savingicon_bank_red and Dompet with icon 1
        // shows savingicon_wallet_brown.
        assertEquals(R.drawable.savingicon_bank_red, iconOf(bca.findViewById(R.id.home_rowIcon)));
        assertEquals("Rp 0,00", ((TextView) dompet.findViewById(R.id.home_rowSaldo)).getText().toString());
        assertEquals(R.drawable.savingicon_wallet_brown, iconOf(dompet.findViewById(R.id.home_rowIcon)));
        String shown = Ui.shown(a);
        assertTrue(shown.contains("Telusuri Transaksi") && shown.contains("Pengaturan"));
    }

    @Test
    public void addSavingShowsRowWithChosenIcon() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Tambah Simpanan");
        Ui.type(a, R.id.tsmp_txtNama, "Celengan Ayam");
        pickIcon(a, 2, 2);
        Ui.tap(a, "Tambah");
        LinearLayout row = row(a, "Celengan Ayam");
        assertEquals(R.drawable.savingicon_piggy_turquoise, iconOf(row.findViewById(R.id.home_rowIcon)));
    }

    @Test
    public void editSavingShowsChangesOnHome() throws Exception {
        seed("Lama", "Dompet", 2, null);
        MainActivity a = Ui.launch();
        Ui.tap(row(a, "Lama").findViewById(R.id.home_rowBtnUbah));
        assertEquals("Lama", ((TextView) Ui.view(a, R.id.tsmp_txtNama)).getText().toString());
        Ui.type(a, R.id.tsmp_txtNama, "Baru");
        Ui.tap(a, "Update");
        // the saved type and icon stay selected when only the name changes
        assertEquals(R.drawable.savingicon_wallet_black, iconOf(row(a, "Baru").findViewById(R.id.home_rowIcon)));
        // Renaming replaces the row instead of adding a second one.
        assertEquals(null, homeRow(a, "Lama"));
    }

    @Test
    public void deleteSavingNeedsTickThenDropsRowFolderAndUnusedTags() throws Exception {
        // liburan is used only by the saving about to be deleted; gaji is used by both savings.
        int gone = seed("Hapus", "Tabungan", 0, "liburan,gaji", 100);
        int kept = seed("Tetap", "Dompet", 0, "gaji", 200);
        MainActivity a = Ui.launch();
        Ui.tap(row(a, "Hapus").findViewById(R.id.home_rowBtnHapus));
        Ui.tap(a, "HAPUS");
        // Without the tick, the first HAPUS only shows a prompt, and the saving's folder stays.
        assertTrue(shows(a, "Centang kotak di atas untuk menghapus."));
        assertTrue(new File(dir(), "" + gone).exists());
        ((CheckBox) Ui.view(a, R.id.chsmp_cbConfirm)).setChecked(true);
        Ui.tap(a, "HAPUS");
        assertTrue(Ui.until(() -> homeRow(a, "Hapus") == null));
        // After deletion the folder is gone, while the other saving's transaksi.db is untouched.
        assertFalse(new File(dir(), "" + gone).exists());
        assertTrue(new File(dir(), kept + "/transaksi.db").exists());
        // Only gaji is left in the tag table, because no remaining transaction uses liburan.
        assertTrue(Ui.until(() -> tagNames(a.getTagModel()).toString().equals("[gaji]")));
    }

    static ArrayList<String> tagNames(TagModel tags) {
        ArrayList<String> names = new ArrayList<>();
        // Reads the tag_value column straight from the tag table of the model's database; the
        // cursor is closed before returning.
        Cursor c = tags.getDatabase().rawQuery("SELECT tag_value FROM tag", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    @Test
    public void savingPageShowsHeaderAndTabs() throws Exception {
        // The expected balance is 5000 - 1000 = 4.000,00.
        seed("BNI", "Celengan", 1, null, 5000, -1000);
        MainActivity a = Ui.launch();
        Ui.tap(row(a, "BNI"));
        assertTrue(shows(a, "Menampilkan 2 dari 2 data"));
        assertEquals("BNI", ((TextView) Ui.view(a, R.id.txtBank)).getText().toString());
        assertEquals(R.drawable.savingicon_piggy_green, iconOf(Ui.view(a, R.id.iconBank)));
        assertEquals("Rp 4.000,00", saldo(a));
        // On opening, the yearly tab carries the #86c92f background.
        assertEquals(Color.parseColor("#86c92f"),
                ((GradientDrawable) Ui.view(a, R.id.shm_tabTahunan).getBackground()).getColor().getDefaultColor());
        Ui.tap(a, "BULANAN");
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
        int year = new Date().getYear() + 1900;
        assertEquals("" + year, ((TextView) Ui.view(a, R.id.txtYear)).getText().toString());
        Ui.tap(a, R.id.btnRight);
        assertEquals("" + (year + 1), ((TextView) Ui.view(a, R.id.txtYear)).getText().toString());
        // The following year has no transactions, because every seed is dated before today.
        assertTrue(shows(a, "Tidak ada data."));
        // Reopening the monthly tab resets the year to the current one.
        Ui.tap(a, "BULANAN");
        assertEquals("" + year, ((TextView) Ui.view(a, R.id.txtYear)).getText().toString());
        Ui.tap(a, "TAHUNAN");
        assertTrue(shows(a, "Saldo Rp 4.000,00"));
    }

    @Test
    public void overviewPagesTenAtATime() throws Exception {
        double[] amounts = new double[12];
        java.util.Arrays.fill(amounts, 10);
        // Twelve transactions of 10 need more than one page of 10.
        seed("Banyak", "Tabungan", 4, null, amounts);
        MainActivity a = Ui.launch();
        Ui.tap(row(a, "Banyak"));
        assertTrue(shows(a, "Menampilkan 10 dari 12 data"));
        assertEquals(Color.parseColor("#8c8f90"),
                ((GradientDrawable) Ui.view(a, R.id.shm_tabOverview).getBackground()).getColor().getDefaultColor());
        Ui.tap(a, "Load more..");
        assertTrue(shows(a, "Menampilkan 12 dari 12 data"));
    }

    @Test
    public void updateSaldoInsertsTheDifference() throws Exception {
        int id = seed("Dompet", "Dompet", 0, null, 100000);
        MainActivity a = Ui.launch();
        Ui.tap(row(a, "Dompet"));
        assertTrue(shows(a, "Menampilkan 1 dari 1 data"));
        Ui.tap(a, "UPDATE SALDO");
        // Non-numeric input is refused and the dialog stays open.
        Ui.type(a, R.id.us_txtSaldo, "abc");
        Ui.tap(a, "UPDATE");
        assertTrue(Ui.view(a, R.id.us_txtSaldo).isShown());
        // Dots group thousands and a comma separates decimals; "80.000" without decimals is
        // accepted too.
        Ui.type(a, R.id.us_txtSaldo, "150.000,00");
        Ui.tap(a, "UPDATE");
        assertTrue(shows(a, "Menampilkan 2 dari 2 data"));
        assertEquals("Rp 150.000,00", saldo(a));
        Ui.tap(a, "UPDATE SALDO");
        Ui.type(a, R.id.us_txtSaldo, "80.000");
        Ui.tap(a, "UPDATE");
        assertTrue(shows(a, "Menampilkan 3 dari 3 data"));
        assertEquals("Rp 80.000,00", saldo(a));
        SQLiteDatabase db = a.getTransaksiModel().openDatabase(id);
        // The balance is reached by inserting the difference, not by overwriting it. 150.000 -
        // 100.000 adds kredit 50.000, then 80.000 - 150.000 adds debet 70.000. Both inserted rows
        // have isuntracked 1, while the seeded row keeps 0.
        Cursor c = db.rawQuery("SELECT transaksi_kredit, transaksi_debet, transaksi_isuntracked FROM transaksi ORDER BY transaksi_datepos", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) rows.append(c.getDouble(0)).append('/').append(c.getDouble(1)).append('/').append(c.getInt(2)).append(' ');
        c.close();
        assertEquals("100000.0/0.0/0 50000.0/0.0/1 0.0/70000.0/1 ", rows.toString());
    }
}
