/*
 * Checks TransaksiModel against an empty temporary folder per test, where each saving made through
 * SavingsRepository is opened as its own database and tags live in a TagModel on the same folder.
 * Helpers insert one transaction at a time, with kredit raising and debet lowering the balance.
 * They render results as "ket=saldo" text, so a whole ordering is checked in one assertion. The
 * tests cover positions and running balances through insert, update and delete, the balance before
 * a start date, tag filters, merging savings with paging, and monthly and yearly sums.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solbenix.androidutil.ListUtils;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** The rules transactions rest on: positions, running balances, start balances, filters and sums. */
@RunWith(RobolectricTestRunner.class)
public class TransaksiModelTest {
    private TransaksiModel model;
    private TagModel tags;
    private SavingsRepository savings;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh folder per test means every model starts empty, so the merge test can name its
        // first two savings by ids 1 and 2.
        String dir = Files.createTempDirectory("transaksi").toString();
        model = new TransaksiModel(context, dir);
        tags = new TagModel(context, dir);
        savings = new SavingsRepository(context, dir);
    }

    private SQLiteDatabase saving(String name) {
        // addSavings returns a long id, narrowed to int to open that saving's own database.
        return model.openDatabase((int) savings.addSavings(savings.getMainDb(), name, "Tabungan", 0));
    }

    private static Date day(String date) throws Exception {
        // Parses in the JVM's default time zone, so a transaction's day is local midnight, while
        // filter bounds come from utc below.
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    /** Midnight UTC, the instant a transaction's day is stored at. */
    private static Date utc(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }

    /**
     * Returns the id of the only row in the one-item list that was inserted.
     */
    private int add(SQLiteDatabase db, String date, String ket, double debet, double kredit, String... tagNames)
            throws Exception {
        TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
        t.tanggal = day(date);
        t.keterangan = ket;
        t.debet = debet;
        t.kredit = kredit;
        // Tags are given by name; after the add, tagId can resolve each of them, as the filter
        // test shows.
        t.tags = new ArrayList<>(Arrays.asList(tagNames));
        ArrayList<TransaksiModel.Transaksi> list = new ArrayList<>();
        list.add(t);
        return model.insertTransaksi(db, tags, true, list).get(0).intValue();
    }

    /** "ket=saldo" newest position first. */
    private String rows(ArrayList<TransaksiModel.Transaksi> list) {
        StringBuilder out = new StringBuilder();
        for (TransaksiModel.Transaksi t : list) out.append(t.keterangan).append('=').append(t.saldo).append(' ');
        return out.toString().trim();
    }

    private String rows(SQLiteDatabase db, TransaksiModel.QueryFilter filter) {
        return rows(model.loadTransaksi(db, tags, filter, false, null));
    }

    private int tagId(String name) {
        // Reverse look-up: the key whose value in getTagNames's result is this name.
        return ListUtils.keyOfValue(tags.getTagNames(tags.getDatabase()), name);
    }

    @Test
    public void positionsAndRunningBalancesFollowDateOrder() throws Exception {
        SQLiteDatabase db = saving("A");
        add(db, "2024-03-10", "c", 0, 30);
        int a = add(db, "2024-03-01", "a", 0, 100);
        int b = add(db, "2024-03-05", "b", 20, 0);
        add(db, "2024-03-05", "b2", 0, 5);
        // Inserted out of date order; in date order the balances are a 100, b 100 - 20 = 80, b2 80
        // + 5 = 85, c 85 + 30 = 115. b and b2 share a day and keep their insert order.
        assertEquals("c=115.0 b2=85.0 b=80.0 a=100.0", rows(db, new TransaksiModel.QueryFilter()));

        // Moving a to the 20th makes it last: b -20, b2 -15, c 15, a 115, so a balance may go
        // below zero.
        model.updateTransaksi(db, tags, a, day("2024-03-20"), "a", 0, 100, 0, new ArrayList<>(), new ArrayList<>());
        assertEquals("a=115.0 c=15.0 b2=-15.0 b=-20.0", rows(db, new TransaksiModel.QueryFilter()));

        // Deleting b lifts every later balance by its 20.
        model.deleteTransaksi(db, b);
        assertEquals("a=135.0 c=35.0 b2=5.0", rows(db, new TransaksiModel.QueryFilter()));
    }

    @Test
    public void saldoStartIsTheBalanceBeforeTheStartDay() throws Exception {
        SQLiteDatabase db = saving("A");
        TransaksiModel.QueryFilter filter = new TransaksiModel.QueryFilter();
        // With no start date and no rows, the start balance is 0.
        assertEquals(0, model.getSaldoStart(db, filter), 0);
        filter.startDate = utc("2024-03-01");
        add(db, "2024-02-10", "one", 0, 100);
        assertEquals(100, model.getSaldoStart(db, filter), 0);
        add(db, "2024-02-20", "two", 30, 0);
        assertEquals(70, model.getSaldoStart(db, filter), 0);
        add(db, "2024-03-01", "on the start day", 0, 500);
        // The start day itself is left out: its 500 does not count, so the balance stays 100 - 30
        // = 70.
        assertEquals(70, model.getSaldoStart(db, filter), 0);
    }

    @Test
    public void tagFiltersIncludeAndExclude() throws Exception {
        SQLiteDatabase db = saving("A");
        add(db, "2024-03-01", "a", 0, 1, "x");
        add(db, "2024-03-02", "b", 0, 1, "x", "y");
        add(db, "2024-03-03", "c", 0, 1);
        TransaksiModel.QueryFilter filter = new TransaksiModel.QueryFilter();
        filter.tagIds = new int[]{tagId("x")};
        // saldo is still the running balance over every row of the saving, so b shows 2.
        assertEquals("b=2.0 a=1.0", rows(db, filter));
        filter.tagIds = new int[]{99};
        // An id that matches no tag gives no rows.
        assertEquals("", rows(db, filter));

        filter = new TransaksiModel.QueryFilter();
        filter.excludedTagIds = new int[]{tagId("y")};
        // Excluding y hides b, yet c still shows 3, because b's kredit stays in the balance.
        assertEquals("c=3.0 a=1.0", rows(db, filter));
        filter.excludedTagIds = new int[]{99};
        assertEquals("c=3.0 b=2.0 a=1.0", rows(db, filter));
    }

    @Test
    public void savingsMergeNewestFirstWithTotalBalanceAfterEach() throws Exception {
        SQLiteDatabase a = saving("A");
        SQLiteDatabase b = saving("B");
        add(a, "2024-03-01", "a1", 0, 100);
        add(a, "2024-03-03", "a2", 0, 10);
        add(b, "2024-03-02", "b1", 0, 50);
        TransaksiModel.QueryFilter filter = new TransaksiModel.QueryFilter();
        filter.simpananIds = new int[]{1, 2};
        int[] count = new int[1];

        // count is filled with the total number of merged rows; the list is the pair's first
        // element.
        ArrayList<TransaksiModel.Transaksi> list = model.loadRegularData(savings, tags, filter, true, count).first;
        StringBuilder out = new StringBuilder();
        for (TransaksiModel.Transaksi t : list) out.append(t.keterangan).append('=').append(t.saldoBefore).append(' ');
        // saldoBefore holds the combined balance of both savings after each row (a1 100, b1 150,
        // a2 160), listed newest first.
        assertEquals("a2=160.0 b1=150.0 a1=100.0 ", out.toString());
        assertEquals(3, count[0]);

        filter.limit = 2;
        // saldo stays per saving: a2 shows A's 110 and b1 shows B's 50.
        assertEquals("a2=110.0 b1=50.0", rows(model.loadRegularData(savings, tags, filter, true, count).first));
        filter.offset = 1;
        list = model.loadRegularData(savings, tags, filter, true, count).first;
        assertEquals("b1=50.0 a1=100.0", rows(list));
        // With a2 skipped, b1 keeps the combined 150 it had in the full list.
        assertEquals(150.0, list.get(0).saldoBefore, 0);
    }

    @Test
    public void monthlyAndYearlySumsWithTheirBalances() throws Exception {
        SQLiteDatabase db = saving("A");
        add(db, "2023-12-10", "", 0, 100);
        add(db, "2024-01-05", "", 0, 50);
        add(db, "2024-01-20", "", 20, 0);
        add(db, "2024-02-10", "", 0, 30);
        TransaksiModel.QueryFilter filter = new TransaksiModel.QueryFilter();
        // Bounds are UTC midnights, so the 2023-12-10 row falls before the start.
        filter.startDate = utc("2024-01-01");
        filter.endDate = utc("2025-01-01");
        int[] count = new int[1];

        StringBuilder out = new StringBuilder();
        for (TransaksiModel.MonthlySummary m : model.queryMonthly(db, filter, true, count))
            out.append(m.year).append('-').append(m.month).append(' ').append(m.debet).append(' ').append(m.kredit)
                    .append(' ').append(m.saldo).append(", ");
        // Each month's saldo includes the 100 carried from before the range: January 100 + 50 - 20
        // = 130, February 130 + 30 = 160. count holds the number of months.
        assertEquals("2024-02 0.0 30.0 160.0, 2024-01 20.0 50.0 130.0, ", out.toString());
        assertEquals(2, count[0]);

        out = new StringBuilder();
        for (TransaksiModel.PeriodSummary y : model.queryAnnually(db, new TransaksiModel.QueryFilter(), true, count))
            out.append(y.year).append(' ').append(y.debet).append(' ').append(y.kredit).append(' ').append(y.saldo)
                    .append(", ");
        // With no filter every year counts: 2023 ends at 100, and 2024 adds 80 - 20 to reach 160.
        assertEquals("2024 20.0 80.0 160.0, 2023 0.0 100.0 100.0, ", out.toString());
        assertEquals(2, count[0]);
    }
}
