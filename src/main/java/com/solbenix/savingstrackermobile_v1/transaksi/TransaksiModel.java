/*
 * Stores savings transactions in one SQLite file per account and their pictures in one SQLite file
 * per transaksi, and reads them back as newest-first row lists or as monthly or yearly totals with
 * running balances. Database handles are opened on first use and cached in SparseArrays keyed by
 * account id and transaksi id until closeAll closes them. Each insert, update or delete of a
 * transaksi ends with recalculatePositions, which renumbers datepos in date order and can rebuild
 * each row's saldo from the previous row. Reads turn a QueryFilter into SQL conditions through
 * buildWhereClauses. The load*Data methods query each account, merge the lists newest first with
 * SortedListMerger and assign combined balances by walking back from getLatestSaldo. Tag names
 * live in TagModel's separate database, and names it does not yet hold are added there.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.exifinterface.media.ExifInterface;

import com.solbenix.androidutil.FileUtils;
import com.solbenix.androidutil.ImageUtils;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.SortedListMerger;
import com.solbenix.androidutil.StringUtils;
import com.solbenix.androidutil.Triple;
import com.solbenix.savingstrackermobile_v1.TagModel;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class TransaksiModel {
    /**
     * Conditions for a query. The empty arrays and the -1 limit and offset restrict nothing.
     * buildWhereClauses turns the date, tag and extra parts into SQL, while the query methods add
     * LIMIT and OFFSET only for positive values.
     */
    public static class QueryFilter {
        public QueryFilter() {}
        /**
         * Deep copy: the id arrays and dates are duplicated, so changes to the copy, as in
         * accountFilter and getSaldoStart, leave the caller's filter as it was. The arrays of old
         * must not be null because their lengths are read.
         */
        public QueryFilter(QueryFilter old) {
            simpananIds = new int[old.simpananIds.length];
            System.arraycopy(old.simpananIds, 0, simpananIds, 0, old.simpananIds.length);

            tagIds = new int[old.tagIds.length];
            System.arraycopy(old.tagIds, 0, tagIds, 0, old.tagIds.length);

            excludedTagIds = new int[old.excludedTagIds.length];
            System.arraycopy(old.excludedTagIds, 0, excludedTagIds, 0, old.excludedTagIds.length);

            if(old.startDate != null)
                startDate = new Date(old.startDate.getTime());
            if(old.endDate != null)
                endDate = new Date(old.endDate.getTime());

            limit = old.limit;
            offset = old.offset;
            extraWhere = old.extraWhere;
        }

        /**
         * Accounts read by the load*Data methods. The single-account queries take a database
         * handle directly and never read this field.
         */
        public int[] simpananIds = new int[0];
        // tag ids whose transaksi are included
        public int[] tagIds = new int[0];
        // tag ids whose transaksi are excluded
        public int[] excludedTagIds = new int[0];
        /**
         * The start is inclusive and the end exclusive. Both are compared as whole Unix seconds
         * against transaksi_tanggal.
         */
        public Date startDate = null;
        public Date endDate = null;
        /**
         * Non-positive values mean no LIMIT or OFFSET, and an offset is only added to the SQL when
         * limit is positive.
         */
        public int limit = -1;
        public int offset = -1;
        /**
         * Raw SQL condition joined with AND to the others; loadTransaksiById uses it for an id
         * match.
         */
        public String extraWhere = null;
    }
    /**
     * One row of the transaksi table plus its tag names. datepos is the row's place in date order
     * and saldo the account balance after it, both as written by recalculatePositions.
     */
    public static class Transaksi {
        public Transaksi() { }
        public Transaksi(Transaksi t) {
            copyFrom(t);
        }
        /**
         * Copies every field. tags gets a new list with the same names, while tanggal still refers
         * to the same Date object, and t.tags must not be null.
         */
        public void copyFrom(Transaksi t) {
            id = t.id;
            tanggal = t.tanggal;
            tanggalStr = t.tanggalStr;
            datepos = t.datepos;
            keterangan = t.keterangan;
            debet = t.debet;
            kredit = t.kredit;
            value = t.value;
            saldo = t.saldo;
            isUntracked = t.isUntracked;
            simpananId = t.simpananId;
            tags = new ArrayList<String>();
            tags.addAll(t.tags);
            saldoBefore = t.saldoBefore;
        }
        public int id;
        public Date tanggal;
        public String tanggalStr;
        /**
         * Rank of the row among the account's rows in date order, 0 for the oldest after
         * renumbering. Integer.MAX_VALUE marks a row that has not yet been placed.
         */
        public int datepos;
        public String keterangan;
        public double debet;
        public double kredit;
        public double value;
        public double saldo = 0;
        public boolean isUntracked = false;
        public int simpananId;
        public ArrayList<String> tags = new ArrayList<>();
        /**
         * Combined balance across the loaded accounts, set by loadRegularData before this row's
         * net is taken off for the next, older row.
         */
        public double saldoBefore;
    }
    /**
     * Totals of one year, or of one month in MonthlySummary, for one account. saldo is that
     * account's balance after the period, from queryMonthly or queryAnnually, while saldoAwal is
     * the combined balance set by the load*Data methods.
     */
    public static class PeriodSummary {
        public String year;
        public double debet;
        public double kredit;
        public double saldo;
        public double saldoAwal;
        public int simpananId;
    }
    public static class MonthlySummary extends PeriodSummary {
        public String month;
    }
    
    Context context;
    /**
     * Base directory of all database files; each account has a subdirectory named by its numeric
     * id, which getSimpananId reads back from the path.
     */
    String rootPath;

    public TransaksiModel(Context context, String rootPath) {
        this.rootPath = rootPath;
        this.context = context;
    }
    /**
     * Open transaksi.db handles keyed by account id; picDatabases nests a second map keyed by
     * transaksi id under each account id.
     */
    SparseArray<SQLiteDatabase> databases = new SparseArray<SQLiteDatabase>();
    SparseArray<SparseArray<SQLiteDatabase>> picDatabases = new SparseArray<SparseArray<SQLiteDatabase>>();
    /**
     * One pic.db per transaksi, at rootPath/simpananId/transaksiId/pic.db. Handles are cached per
     * account and transaksi and stay open until closeAll.
     */
    public SQLiteDatabase openPicDatabase(int simpananId, int transaksiId) {
        // The inner map is created on first use for this account, so the lookup below always finds
        // one.
        if(picDatabases.indexOfKey(simpananId) < 0)
            picDatabases.put(simpananId, new SparseArray<SQLiteDatabase>());
        SparseArray<SQLiteDatabase> dbs = picDatabases.get(simpananId);
        if(dbs.indexOfKey(transaksiId) < 0) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(context, rootPath + "/" + simpananId + "/" + transaksiId + "/pic.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS pic (\n" +
                            "pic_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "pic_type TEXT,\n" +
                            "pic_data BLOB)\n");
                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
                    
                }
            };
            // Only the database handle is kept. Later calls for the same ids return the cached
            // handle without building a helper.
            dbs.put(transaksiId, helper.getWritableDatabase());
        }
        return dbs.get(transaksiId);
    }
    /**
     * One transaksi.db per account, at rootPath/simpananId/transaksi.db, cached until closeAll. It
     * is at schema version 1, and onUpgrade does nothing.
     */
    public SQLiteDatabase openDatabase(int simpananId) {
        // The helper runs onCreate only when the file has no schema yet, creating both tables and
        // their four indexes.
        if(databases.indexOfKey(simpananId) < 0) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(context, rootPath + "/" + simpananId + "/transaksi.db", null, 1) {

                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS transaksi (\n" +
                            "transaksi_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "transaksi_tanggal INTEGER,\n" +
                            "transaksi_datepos INTEGER,\n" +
                            "transaksi_ket TEXT,\n" +
                            "transaksi_debet NUMBER,\n" +
                            "transaksi_kredit NUMBER,\n" +
                            "transaksi_saldo NUMBER,\n" +
                            "transaksi_isuntracked INTEGER)");
                    // The datepos index serves the newest-first ORDER BY of the row queries, and
                    // the tanggal index serves the date range conditions.
                    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_transaksi_tanggal ON transaksi(transaksi_tanggal)");
                    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_transaksi_datepos ON transaksi(transaksi_datepos)");

                    // Link table between transaksi rows and the tag ids of TagModel's separate
                    // database, so a row can carry any number of tags.
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS transaksi_tag (\n" +
                            "        transaksi_id INTEGER, tag_id INTEGER)");

                    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_transaksi_tag ON transaksi_tag(transaksi_id)");
                    sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_tag_transaksi ON transaksi_tag(tag_id)");
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    super.onOpen(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

                }
            };
            databases.put(simpananId, helper.getWritableDatabase());
        }
        return databases.get(simpananId);
    }
    /**
     * Closes every cached handle and empties both caches, so the next open call for any account or
     * transaksi opens a fresh handle.
     */
    public void closeAll() {
        for(int ii = 0; ii < picDatabases.size(); ii++) {
            SparseArray<SQLiteDatabase> d = picDatabases.valueAt(ii);
            for(int i = 0; i < d.size(); i++)
                d.valueAt(i).close();
        }
        picDatabases.clear();
        for(int i = 0; i < databases.size(); i++) {
            SQLiteDatabase d = databases.valueAt(i);
            d.close();
        }
        databases.clear();

        Log.d("TransaksiModel", "transaksiModel closed");
    }
    /**
     * Returns the account's balance as of the filter's end date: the saldo of the row with the
     * highest datepos before endDate, or 0 when no row qualifies. With a null filter, the newest
     * row overall is used. Example: rows on day 1 (saldo 50) and day 10 (saldo 80) with endDate on
     * day 5 give 50.
     */
    public double getLatestSaldo(SQLiteDatabase transaksiDb, QueryFilter filter) {
        String where = "";
        if(filter != null) {
            // A fresh filter keeps only endDate, so start date, tag and extra conditions do not
            // narrow the rows and the balance is that of the whole account.
            QueryFilter dateOnlyFilter = new QueryFilter();
            dateOnlyFilter.endDate = filter.endDate;
            ArrayList<String> dateFilter = buildWhereClauses(transaksiDb, dateOnlyFilter);
            if(dateFilter.size() > 0)
                where = "WHERE " + StringUtils.join(" AND ", dateFilter);
        }
        // The highest datepos is the latest row because recalculatePositions numbers rows in order
        // of date.
        String query = "SELECT transaksi_saldo FROM transaksi " + where + " ORDER BY transaksi_datepos DESC LIMIT 1";
        Cursor cur = transaksiDb.rawQuery(query, null);
        if (cur.moveToFirst()) {
            int saldoIndex = cur.getColumnIndex("transaksi_saldo");
            double saldo = cur.getDouble(saldoIndex);
            cur.close();
            return saldo;
        }

        cur.close();
        return 0;
    }

    // the database path ends with <simpananId>/transaksi.db
    private int getSimpananId(SQLiteDatabase writableDatabase) {
        String[] dbPathSplit = writableDatabase.getPath().split("/");
        if(dbPathSplit.length >= 2) {
            try {
                // Takes the second-to-last path segment, so a path ending in 7/transaksi.db gives
                // 7. A non-numeric segment, or a path with fewer than two segments, gives -1.
                return Integer.parseInt(dbPathSplit[dbPathSplit.length - 2]);
            } catch (Exception e) {

            }
        }
        return -1;
    }
    /**
     * Balance the account had before filter.startDate, or 0 when there is no start date. The
     * filter's tag and extra conditions still apply to the rows searched.
     */
    public double getSaldoStart(SQLiteDatabase transaksiDb, QueryFilter filter) {
        if(filter.startDate == null)
            return 0;
        // Works on a copy, so the caller's filter keeps both of its dates.
        QueryFilter dateEndFilter = new QueryFilter(filter);
        dateEndFilter.endDate = null;
        String sql = "SELECT * FROM transaksi\n";
        // Only rows before the start day, which buildWhereClauses counts in the period (>=).
        sql += "WHERE transaksi_tanggal < " + (dateEndFilter.startDate.getTime() / 1000);
        // The start date is cleared once used above. Otherwise buildWhereClauses would also add
        // transaksi_tanggal >= start, which together with the condition above matches no row.
        dateEndFilter.startDate = null;
        ArrayList<String> filters = buildWhereClauses(transaksiDb, dateEndFilter);
        if(filters.size() > 0)
            sql += " AND " + StringUtils.join(" AND ", filters);
        sql += " ORDER BY transaksi_datepos DESC LIMIT 2";
        Cursor cur = transaksiDb.rawQuery(sql, null);
        double saldo = 0;
        Log.d("TransaksiModel", sql + "\nsaldo start rows " + cur.getCount());
        // The saldo of the newest row before the start day is the balance the period starts from.
        if (cur.moveToFirst()) {
            saldo = cur.getDouble(cur.getColumnIndex("transaksi_saldo"));
        }
        cur.close();
        return saldo;
    }
    /**
     * Resolves tag names to ids in TagModel's database and adds the names it does not know there
     * in one transaction. Returns one INSERT statement per resolved name for the transaksi_tag
     * link table. The statements are only built here; callers run them on the account's database.
     */
    private ArrayList<String> buildTagInserts(TagModel tagModel, long transaksiId, ArrayList<String> tags) {
        SQLiteDatabase tagDb = tagModel.getDatabase();
        SparseArray<String> tagNames = tagModel.getTagNames(tagDb);
        ArrayList<String> tagsToInsert = new ArrayList<>();
        ArrayList<Pair<Integer, String>> tagKeyValues = new ArrayList<>();
        for(int ii = 0; ii < tags.size(); ii++) {
            // Names are matched against the stored tag values; a miss is queued for insertion into
            // the tag table.
            int tagIndex = ListUtils.indexOfValue(tagNames, tags.get(ii));
            if(tagIndex < 0) {
                tagsToInsert.add(tags.get(ii));
            } else {
                tagKeyValues.add(new Pair(tagNames.keyAt(tagIndex), tagNames.valueAt(tagIndex)));
            }
        }
        if(tagsToInsert.size() > 0) {
            ArrayList<Pair<Integer, String>> newTagKeyValues = new ArrayList<>();
            tagDb.beginTransaction();
            String sqlInsertTag = "INSERT INTO tag (tag_value) VALUES (?)";
            SQLiteStatement sqlStatementTag = tagDb.compileStatement(sqlInsertTag);
            for (int ii = 0; ii < tagsToInsert.size(); ii++) {
                sqlStatementTag.clearBindings();
                sqlStatementTag.bindString(1, tagsToInsert.get(ii));
                long id = sqlStatementTag.executeInsert();
                // executeInsert returns the new tag row id, which becomes the tag_id of the link.
                Pair<Integer, String> p = new Pair<>((int) id, tagsToInsert.get(ii));
                newTagKeyValues.add(p);
            }
            tagDb.setTransactionSuccessful();
            tagDb.endTransaction();
            tagKeyValues.addAll(newTagKeyValues);
        }

        ArrayList<String> tagInserts = new ArrayList<>();
        if(tagKeyValues.size() > 0) {
            for (int ii = 0; ii < tagKeyValues.size(); ii++) {
                // Both ids are numbers, so they are concatenated into the SQL rather than bound.
                String sql = "INSERT INTO transaksi_tag (transaksi_id, tag_id) VALUES " +
                        "(" + transaksiId + ", " + tagKeyValues.get(ii).first + ")";
                tagInserts.add(sql);
            }
        }
        return tagInserts;
    }
    /**
     * Inserts the rows, links their tags and renumbers positions. With recalculate true, saldo is
     * rebuilt from kredit minus debet from the first new row's place onward. With recalculate
     * false, the given saldo values stay as stored. Returns the new ids in input order and also
     * writes each into its Transaksi.id.
     */
    public ArrayList<Long> insertTransaksi(SQLiteDatabase writableDatabase, TagModel tagModel, boolean recalculate, ArrayList<Transaksi> transaksis) {
        ArrayList<Long> ids = new ArrayList<>();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        writableDatabase.beginTransaction();
        for(int i = 0; i < transaksis.size(); i++) {
            Transaksi t = transaksis.get(i);
            String sqlInsert = "INSERT INTO transaksi (transaksi_isuntracked, transaksi_tanggal, transaksi_datepos, transaksi_ket, transaksi_debet, transaksi_kredit, transaksi_saldo) VALUES " +
                    "(?, strftime('%s', '"+ df.format(t.tanggal) +"'), ?, ?, ?, ?, ?)";
            SQLiteStatement sqlStatement = writableDatabase.compileStatement(sqlInsert);
            sqlStatement.clearBindings();
            sqlStatement.bindLong(1, t.isUntracked ? 1 : 0);
            // Integer.MAX_VALUE marks the row as unplaced. It sorts after every row of the same
            // day, and recalculatePositions stops its skip there and gives the row a real
            // position.
            sqlStatement.bindLong(2, Integer.MAX_VALUE);
            // bindString rejects null, so keterangan must be set on every inserted Transaksi.
            sqlStatement.bindString(3, t.keterangan);
            sqlStatement.bindDouble(4, t.debet);
            sqlStatement.bindDouble(5, t.kredit);
            sqlStatement.bindDouble(6, t.saldo);
            long id = sqlStatement.executeInsert();
            ids.add(id);

            Log.d("TransaksiModel", "inserted to " + writableDatabase.getPath() + " transaksi id " + id);
        }
        // All rows are committed in this first transaction, and the tag links follow in a second
        // one on the same database.
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

        writableDatabase.beginTransaction();
        for(int i = 0; i < transaksis.size(); i++) {
            long id = ids.get(i);
            Transaksi t = transaksis.get(i);
            // Each input Transaksi gets its generated id here, before its tags are linked.
            t.id = (int) id;
            // buildTagInserts may commit new names to the tag database while this transaction is
            // open. That is a different database file, so the two transactions are independent.
            ArrayList<String> inserts = buildTagInserts(tagModel, id, t.tags);
            for(int ii = 0; ii < inserts.size(); ii++) {
                SQLiteStatement sqlStatement = writableDatabase.compileStatement(inserts.get(ii));
                sqlStatement.executeInsert();
                sqlStatement.clearBindings();
            }
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

        // Runs after both commits, so the scan sees the new rows at their unplaced position.
        recalculatePositions(writableDatabase, recalculate);
        return ids;
    }

    /**
     * Renumbers datepos as 0, 1, 2 ... in order of date, then old datepos, skipping the leading
     * rows that already count up by one. With withSaldo, saldo is rebuilt from the last skipped
     * row's saldo by adding each row's kredit minus debet. Example: A (day 1, datepos 0, saldo
     * 100), new B (day 2, MAX_VALUE, net +20), C (day 3, datepos 1, net -5): A is kept, B gets 1
     * and saldo 120, C gets 2 and saldo 115.
     */
    private void recalculatePositions(SQLiteDatabase writableDatabase, boolean withSaldo) {
        Cursor cur = writableDatabase.rawQuery("SELECT * FROM transaksi ORDER BY transaksi_tanggal ASC, transaksi_datepos ASC", null);

        // An empty table has nothing to renumber.
        if(!cur.moveToNext()) {
            cur.close();
            return;
        }

        // Starting at -1 lets a first row at datepos 0 pass the gap test. A table rewritten from
        // its first row therefore starts its positions at 0 and its saldo at 0.
        int datepos = -1;
        double saldo = 0;

        int indexId = cur.getColumnIndex("transaksi_id");
        int indexDatepos = cur.getColumnIndex("transaksi_datepos");
        int indexSaldo = cur.getColumnIndex("transaksi_saldo");
        int indexKredit = cur.getColumnIndex("transaksi_kredit");
        int indexDebet = cur.getColumnIndex("transaksi_debet");
        ArrayList<Transaksi> transaksis = new ArrayList<>();
        do {
            Transaksi t = new Transaksi();
            t.id = cur.getInt(indexId);
            t.datepos = cur.getInt(indexDatepos);
            t.saldo = cur.getDouble(indexSaldo);
            t.kredit = cur.getDouble(indexKredit);
            t.debet = cur.getDouble(indexDebet);
            transaksis.add(t);
        } while(cur.moveToNext());
        cur.close();

        // skip the leading rows whose positions are already consecutive
        int startPos = 0;
        for(; startPos < transaksis.size(); startPos++) {
            Transaksi t = transaksis.get(startPos);
            int datepos2 = t.datepos;
            double saldo2 = t.saldo;

            // An unplaced row ends the skip, and so does a jump of more than one, such as the gap
            // a deleted row leaves. Every row from there on is rewritten.
            if(datepos2 == Integer.MAX_VALUE)
                break;

            if(datepos2 - datepos > 1) {
                break;
            }
            // datepos and saldo carry the last kept row's values into the rewrite loop below.
            datepos = datepos2;
            saldo = saldo2;
        }

        writableDatabase.beginTransaction();
        String sqlStatementTxt;
        // Without withSaldo only positions change, and each row keeps the saldo already stored.
        if(withSaldo)
            sqlStatementTxt = "UPDATE transaksi SET\n" +
                    "transaksi_datepos = ?,\n" +
                    "transaksi_saldo = ? WHERE transaksi_id = ?";
        else
            sqlStatementTxt = "UPDATE transaksi SET\n" +
                    "transaksi_datepos = ? WHERE transaksi_id = ?";
        SQLiteStatement sqlStatement = writableDatabase.compileStatement(sqlStatementTxt);
        for(int ii = startPos; ii < transaksis.size(); ii++) {
            Transaksi t = transaksis.get(ii);
            if(withSaldo) {
                // Running balance: the previous row's saldo plus this row's kredit minus debet,
                // e.g. 100 + (30 - 10) = 120.
                saldo += t.kredit - t.debet;

                sqlStatement.clearBindings();
                sqlStatement.bindLong(1, datepos + 1);
                sqlStatement.bindDouble(2, saldo);
                sqlStatement.bindLong(3, t.id);
            } else {
                sqlStatement.clearBindings();
                sqlStatement.bindLong(1, datepos + 1);
                sqlStatement.bindDouble(2, t.id);
            }
            sqlStatement.executeUpdateDelete();
            datepos++;
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }
    /**
     * Appends tag names to each Transaksi in the map. All tag ids and names are read from
     * TagModel's database, then the link rows for the listed transaksi ids are read from the
     * account's database. A link whose tag id has no name adds null.
     */
    private void loadTags(SQLiteDatabase writableDatabase, TagModel tagModel, SparseArray<Transaksi> transaksis) {
        SparseArray<String> tags = new SparseArray<>();
        Cursor tagCur = tagModel.getDatabase().rawQuery("SELECT * FROM tag", null);
        if(tagCur.moveToFirst()) {
            int iId = tagCur.getColumnIndex("tag_id");
            int iVal = tagCur.getColumnIndex("tag_value");
            do {
                tags.put(tagCur.getInt(iId), tagCur.getString(iVal));
            } while(tagCur.moveToNext());
        }
        tagCur.close();

        // Comma-separated ids for the IN list, e.g. 3,8,12.
        StringBuilder inBuilder = new StringBuilder();
        for(int ii = 0; ii < transaksis.size(); ii++) {
            inBuilder.append(transaksis.keyAt(ii));
            if(ii < transaksis.size() - 1)
                inBuilder.append(",");
        }
        Cursor tagTransaksiCur = writableDatabase.rawQuery("SELECT * FROM transaksi_tag WHERE transaksi_id IN (" + inBuilder.toString() + ")", null);
        if(tagTransaksiCur.moveToFirst()) {
            int iTransaksiId = tagTransaksiCur.getColumnIndex("transaksi_id");
            int iTagId = tagTransaksiCur.getColumnIndex("tag_id");
            do {
                // Links for ids not in the map are skipped. The objects updated are the same ones
                // callers hold in their lists.
                Transaksi t = transaksis.get(tagTransaksiCur.getInt(iTransaksiId));
                if(t != null) {
                    t.tags.add(tags.get(tagTransaksiCur.getInt(iTagId)));
                }
            } while(tagTransaksiCur.moveToNext());
        }
        tagTransaksiCur.close();
    }
    /**
     * Turns a filter into SQL conditions on the transaksi table, meant to be joined with AND. Tag
     * filters are first resolved to explicit id lists by querying transaksi_tag on the given
     * database.
     */
    public ArrayList<String> buildWhereClauses(SQLiteDatabase transaksiDb, QueryFilter filter) {
        ArrayList<String> filters = new ArrayList<>();
        if(filter.startDate != null) {
            // Date.getTime is in milliseconds while transaksi_tanggal holds seconds, hence the
            // division; e.g. 86400000 ms becomes 86400.
            filters.add("transaksi_tanggal >= " + (filter.startDate.getTime() / 1000));
        }
        if(filter.endDate != null) {
            filters.add("transaksi_tanggal < " + (filter.endDate.getTime() / 1000));
        }
        if(filter.tagIds.length > 0) {
            // A row linked to any one of the tags qualifies.
            ArrayList<Integer> subTransaksiIds = getTransaksiIdByTags(transaksiDb, filter.tagIds);
            if(subTransaksiIds.size() > 0) {
                filters.add("transaksi_id IN (" + StringUtils.join(",", subTransaksiIds) + ")");
            } else {
                // No row carries the tags, so a condition that is never true makes the query
                // return nothing rather than dropping the tag filter.
                filters.add("1 != 1");
            }
        }
        if(filter.excludedTagIds.length > 0) {
            ArrayList<Integer> excludedTransaksiIds = getTransaksiIdByTags(transaksiDb, filter.excludedTagIds);
            if(excludedTransaksiIds.size() > 0) {
                filters.add("transaksi_id NOT IN (" + StringUtils.join(",", excludedTransaksiIds) + ")");
            } else {
                // No row carries the excluded tags, so an always-true condition excludes nothing.
                filters.add("1 = 1");
            }
        }
        if(filter.extraWhere != null && !filter.extraWhere.isEmpty()) {
            // extraWhere goes into the SQL as written, so it must be a valid condition on the
            // transaksi table.
            filters.add(filter.extraWhere);
        }

        return filters;
    }
    /**
     * Ids of transaksi rows linked to any of the given tags, read from transaksi_tag. A row with
     * two of the tags appears twice, and an empty array returns an empty list without a query.
     */
    public ArrayList<Integer> getTransaksiIdByTags(SQLiteDatabase writableDatabase, int[] tagIds) {
        ArrayList<Integer> transaksiIds = new ArrayList<>();
        if(tagIds.length == 0)
            return transaksiIds;
        String tagIn = "SELECT * FROM transaksi_tag WHERE tag_id IN ("+ StringUtils.join(",", tagIds) +")";
        Log.d("TransaksiModel", "getTransaksiIdByTags, " + tagIn);
        Cursor tagCur = writableDatabase.rawQuery(tagIn, null);
        if(tagCur.moveToFirst() && tagCur.getCount() > 0) {
            int iTransaksiId = tagCur.getColumnIndex("transaksi_id");
            do {
                transaksiIds.add(tagCur.getInt(iTransaksiId));
            } while(tagCur.moveToNext());
        }
        tagCur.close();
        return transaksiIds;
    }
    /**
     * The filter each account is queried with: for a page at a positive offset, every row from the
     * first up to the page's end, because the page is cut from the merged list.
     */
    private QueryFilter accountFilter(QueryFilter filter) {
        // Example: limit 20 and offset 40 give each account limit 60 and offset 0. The merged list
        // is cut to 60, and the callers drop the first 40, leaving rows 41 to 60. Without a
        // positive limit and a positive offset, the same instance is returned, which callers test
        // by identity to skip that trim.
        if(filter.limit <= 0 || filter.offset <= 0)
            return filter;
        QueryFilter accountFilter = new QueryFilter(filter);
        accountFilter.limit += filter.offset;
        accountFilter.offset = 0;
        return accountFilter;
    }
    /**
     * Each account is queried up to the end of the page, and the per-account lists are merged
     * newest first, cut to the page and given their balances. outRowCount must have at least one
     * slot, because it is always written.
     */
    public Triple<ArrayList<Transaksi>, SparseArray<SavingsRepository.SavingsItem>, SparseArray<Double>> loadRegularData(SavingsRepository repo, TagModel tagModel, QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        Log.d("TransaksiModel", "loadRegularData");
        SparseArray<SavingsRepository.SavingsItem> simpanans = repo.getSavingsByIds(repo.getMainDb(), tQueryFilter.simpananIds);
        SparseArray<Double> saldos = new SparseArray<Double>();
        // Per-account count buffer. Its value is added to outRowCount only when getRowCount is
        // set.
        int[] outRowCount2 = new int[1];
        outRowCount[0] = 0;

        QueryFilter accountFilter = accountFilter(tQueryFilter);
        SortedListMerger<TransaksiModel.Transaksi> sorter = new SortedListMerger<TransaksiModel.Transaksi>();
        // Rows with later dates are placed first, matching the newest-first order of each
        // account's list.
        sorter.setComparator(new Comparator<TransaksiModel.Transaksi>() {
            @Override
            public int compare(TransaksiModel.Transaksi t1, TransaksiModel.Transaksi t2) {
                long t1Long = t1.tanggal.getTime(), t2Long = t2.tanggal.getTime();
                return t1Long > t2Long ? -1 : 0;
            }
        });
        for(int ii = 0; ii < simpanans.size(); ii++) {
            SQLiteDatabase transaksiDb = openDatabase(simpanans.valueAt(ii).id);
            ArrayList<TransaksiModel.Transaksi> transaksis = loadTransaksi(transaksiDb, tagModel, accountFilter, getRowCount, outRowCount2);
            if(getRowCount)
                outRowCount[0] += outRowCount2[0];
            sorter.add(transaksis);
        }
        // The merged list is cut to the page end, so it spans from the newest row in range up to
        // limit plus offset rows.
        ArrayList<TransaksiModel.Transaksi> result = sorter.take(sorter.items, accountFilter.limit);
        // Because accounts are queried from offset 0, the walk starts at the newest row of the
        // range, matching its starting balance: the sum over accounts of getLatestSaldo at the end
        // date. Example: total 500 and a newest row with net +50 give saldoBefore 500, and the
        // next row sees 450.
        if(result.size() > 0) {
            double startSaldo = 0;
            for(int ii = 0; ii < simpanans.size(); ii++) {
                SQLiteDatabase transaksiDb = openDatabase(simpanans.valueAt(ii).id);
                startSaldo += getLatestSaldo(transaksiDb, tQueryFilter);
            }
            Log.d("TransaksiModel", String.format("totalTransaksi start %.2f", startSaldo));

            for(int itr = 0; itr < result.size(); itr++) {
                TransaksiModel.Transaksi t = result.get(itr);
                t.saldoBefore = startSaldo;
                startSaldo -= (t.kredit - t.debet);
            }
        }
        // The offset rows were only needed for the balance walk. They are removed now, or the
        // whole list if it is shorter than the offset.
        if(accountFilter != tQueryFilter)
            result.subList(0, Math.min(tQueryFilter.offset, result.size())).clear();
        return new Triple<>(result, simpanans, saldos);
    }
    /**
     * Same flow as loadRegularData with monthly totals: each account's months are merged newest
     * first and cut to the page. Each month's saldoAwal is the combined balance at the end date
     * minus the nets of the newer entries before it. A month present in several accounts stays one
     * entry per account.
     */
    public Triple<ArrayList<MonthlySummary>, SparseArray<SavingsRepository.SavingsItem>, SparseArray<Double>> loadMonthlyData(SavingsRepository repo, TransaksiModel.QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        Log.d("TransaksiModel", "loadMonthlyData");
        SparseArray<SavingsRepository.SavingsItem> simpanans = repo.getSavingsByIds(repo.getMainDb(), tQueryFilter.simpananIds);
        SparseArray<Double> saldos = new SparseArray<Double>();
        QueryFilter accountFilter = accountFilter(tQueryFilter);
        SortedListMerger<TransaksiModel.MonthlySummary> sorter = new SortedListMerger<>();
        sorter.setComparator(new Comparator<TransaksiModel.MonthlySummary>() {
            @Override
            public int compare(TransaksiModel.MonthlySummary t1, TransaksiModel.MonthlySummary t2) {
                // Year and two-digit month are concatenated, so string order matches time order;
                // the sign flip puts newer months first.
                String t1Key = t1.year + t1.month, t2Key = t2.year + t2.month;
                return t1Key.compareTo(t2Key) * -1;
            }
        });
        // The total is summed unconditionally. When getRowCount is false, queryMonthly never
        // writes the fresh buffer, so it stays 0 and so does the total.
        outRowCount[0] = 0;
        int[] outRowCount2 = new int[1];
        for(int ii = 0; ii < simpanans.size(); ii++) {
            SavingsRepository.SavingsItem simpanan = simpanans.valueAt(ii);
            SQLiteDatabase transaksiDb = openDatabase(simpanan.id);
            Log.d("TransaksiModel", "load monthly of simpananId " + simpanan.id);
            ArrayList<TransaksiModel.MonthlySummary> months = queryMonthly(transaksiDb, accountFilter, getRowCount, outRowCount2);
            sorter.add(months);
            outRowCount[0] += outRowCount2[0];
        }
        ArrayList<TransaksiModel.MonthlySummary> result = sorter.take(sorter.items, accountFilter.limit);
        // Example: combined end balance 1000 and a newest month with net +200 give that month
        // saldoAwal 1000, and the next older entry 800.
        if(result.size() > 0) {
            double sStart = 0;
            for(int ii = 0; ii < simpanans.size(); ii++) {
                SQLiteDatabase transaksiDb = openDatabase(simpanans.valueAt(ii).id);
                sStart += getLatestSaldo(transaksiDb, tQueryFilter);
            }

            for(int itr = 0; itr < result.size(); itr++) {
                TransaksiModel.MonthlySummary t = result.get(itr);
                t.saldoAwal = sStart;
                sStart -= (t.kredit - t.debet);
            }
        }
        if(accountFilter != tQueryFilter)
            result.subList(0, Math.min(tQueryFilter.offset, result.size())).clear();
        return new Triple<>(result, simpanans, saldos);
    }
    /**
     * Same flow as loadMonthlyData, grouped by calendar year instead of month.
     */
    public Triple<ArrayList<PeriodSummary>, SparseArray<SavingsRepository.SavingsItem>, SparseArray<Double>> loadAnnuallyData(SavingsRepository repo, QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        Log.d("TransaksiModel", "loadAnnuallyData");
        SparseArray<SavingsRepository.SavingsItem> simpanans = repo.getSavingsByIds(repo.getMainDb(), tQueryFilter.simpananIds);
        SparseArray<Double> saldos = new SparseArray<Double>();
        QueryFilter accountFilter = accountFilter(tQueryFilter);
        SortedListMerger<TransaksiModel.PeriodSummary> sorter = new SortedListMerger<>();
        sorter.setComparator(new Comparator<TransaksiModel.PeriodSummary>() {
            @Override
            public int compare(TransaksiModel.PeriodSummary t1, TransaksiModel.PeriodSummary t2) {
                // Entries without a year compare as equal to anything.
                if (t1.year == null || t2.year == null)
                    return 0;
                return t1.year.compareTo(t2.year) * -1;
            }
        });
        outRowCount[0] = 0;
        int[] outRowCount2 = new int[1];
        for(int ii = 0; ii < simpanans.size(); ii++) {
            SavingsRepository.SavingsItem simpanan = simpanans.valueAt(ii);
            SQLiteDatabase transaksiDb = openDatabase(simpanan.id);
            Log.d("TransaksiModel", "load annually of simpananId " + simpanan.id);
            ArrayList<TransaksiModel.PeriodSummary> years = queryAnnually(transaksiDb, accountFilter, getRowCount, outRowCount2);
            sorter.add(years);
            outRowCount[0] += outRowCount2[0];
        }
        ArrayList<TransaksiModel.PeriodSummary> result = sorter.take(sorter.items, accountFilter.limit);
        if(result.size() > 0) {
            double sStart = 0;
            for (int ii = 0; ii < simpanans.size(); ii++) {
                SQLiteDatabase transaksiDb = openDatabase(simpanans.valueAt(ii).id);
                sStart += getLatestSaldo(transaksiDb, tQueryFilter);
            }
            for (int itr = 0; itr < result.size(); itr++) {
                TransaksiModel.PeriodSummary t = result.get(itr);
                t.saldoAwal = sStart;
                sStart -= (t.kredit - t.debet);
            }
        }
        if(accountFilter != tQueryFilter)
            result.subList(0, Math.min(tQueryFilter.offset, result.size())).clear();
        return new Triple<>(result, simpanans, saldos);
    }
    /**
     * Removes the row, its tag links and its picture directory, then renumbers positions and
     * rebuilds balances.
     */
    public void deleteTransaksi(SQLiteDatabase writableDatabase, int id) {
        Cursor currentPosCur = writableDatabase.rawQuery("SELECT transaksi_datepos FROM transaksi WHERE transaksi_id = " + id, null);
        if(currentPosCur.moveToFirst()) {
            int position = currentPosCur.getInt(currentPosCur.getColumnIndex("transaksi_datepos"));

            // The row right after the deleted one is marked unplaced, so recalculatePositions
            // stops its skip at or before it and rewrites positions and saldo from there. If no
            // row has the next position, this changes nothing.
            writableDatabase.execSQL("UPDATE transaksi SET transaksi_datepos = " + Integer.MAX_VALUE + " WHERE transaksi_datepos = " + (position + 1));
        }
        currentPosCur.close();
        writableDatabase.execSQL("DELETE FROM transaksi WHERE transaksi_id = " + id);
        writableDatabase.execSQL("DELETE FROM transaksi_tag WHERE transaksi_id = " + id);

        recalculatePositions(writableDatabase, true);

        try {
            // The pictures live in rootPath/account id/transaksi id, the directory openPicDatabase
            // uses. An IOException while deleting is only printed.
            File transaksiDir = new File(rootPath + "/" + getSimpananId(writableDatabase) + "/" + id);
            if(transaksiDir.exists())
                FileUtils.delete(transaksiDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds each bitmap as a new pic row, encoded as JPEG at quality 100, in one transaction on the
     * transaksi's picture database. The account id is taken from the path of writableDatabase.
     */
    public void insertPics(SQLiteDatabase writableDatabase, int transaksiId, ArrayList<Bitmap> changes) {
        SQLiteDatabase picDb = openPicDatabase(getSimpananId(writableDatabase), transaksiId);
        picDb.beginTransaction();
        String insertStatement = "INSERT INTO pic (pic_type, pic_data) VALUES (?, ?)";
        SQLiteStatement sqlStatement = picDb.compileStatement(insertStatement);

        for(int ii = 0; ii < changes.size(); ii++) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // compress writes the encoded bytes into bos; quality 100 is the least lossy JPEG
            // setting.
            changes.get(ii).compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();
            
            sqlStatement.clearBindings();
            sqlStatement.bindString(1, "image/jpeg");
            sqlStatement.bindBlob(2, data);
            sqlStatement.executeInsert();
        }
        picDb.setTransactionSuccessful();
        picDb.endTransaction();
    }
    /**
     * Decodes every picture of the transaksi, keyed by pic_id and turned by the EXIF orientation
     * read from its stored bytes.
     */
    public SparseArray<Bitmap> loadPics(SQLiteDatabase writableDatabase, int transaksiId) {
        SQLiteDatabase picDb = openPicDatabase(getSimpananId(writableDatabase), transaksiId);
        Cursor cur = null;
        SparseArray<Bitmap> pics = new SparseArray<>();
        try {
            cur = picDb.rawQuery("SELECT * FROM pic", null);
            if(cur.moveToFirst()) {
                int iId = cur.getColumnIndex("pic_id");
                int iType = cur.getColumnIndex("pic_type");
                int iData = cur.getColumnIndex("pic_data");
                do {
                    int pid = cur.getInt(iId);
                    String picType = cur.getString(iType);
                    byte[] data = cur.getBlob(iData);
                    try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(data);
                        // The orientation tag is read from a stream over the blob, and the same
                        // bytes are decoded again below.
                        ExifInterface exif = new ExifInterface(bis);
                        int orientation = ImageUtils.getExifRotation(exif);
                        bis.close();

                        Bitmap bmp = ImageUtils.decodeBitmap(data, orientation);
                        Log.d("TransaksiModel", "pic type " + picType + " orientation " + orientation);
                        pics.put(pid, bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } while(cur.moveToNext());
            }
            cur.close();
        } catch (SQLiteBlobTooBigException e) {
            if(cur != null)
                cur.close();
        }
            
        return pics;
    }
    /**
     * Makes the stored pictures match newBmps by key. An old pic_id with no pair of that key is
     * deleted, a pair whose key is among the old ids is kept unchanged, and every other pair is
     * inserted as a new row. Example: old ids 1, 2, 3 and pairs keyed 1, 3, 9 delete 2 and insert
     * the bitmap keyed 9.
     */
    public void updatePics(SQLiteDatabase writableDatabase, int transaksiId, SparseArray<Bitmap> oldBmps, ArrayList<Pair<Integer, Bitmap>> newBmps) {
        SQLiteDatabase picsDb = openPicDatabase(getSimpananId(writableDatabase), transaksiId);
        ArrayList<Pair<Integer, Bitmap>> remaining = new ArrayList<>();
        remaining.addAll(newBmps);
        ArrayList<Integer> removeKeyIds = new ArrayList<>();
        for(int i = 0; i < oldBmps.size(); i++) {
            int key = oldBmps.keyAt(i);
            int idx = ListUtils.indexOfPairKey(remaining, key);
            if(idx == -1) {
                removeKeyIds.add(key);
            } else {
                // Removing the matched pair leaves only pairs that have no stored row.
                remaining.remove(idx);
            }
        }
        for(int i = 0; i < removeKeyIds.size(); i++) {
            picsDb.delete("pic", "pic_id = " + removeKeyIds.get(i), null);
        }
        ArrayList<Bitmap> insertPics = new ArrayList<>();
        for(int i = 0; i < remaining.size(); i++) {
            insertPics.add(remaining.get(i).second);
        }
        // insertPics ignores the pair keys; the database assigns the new rows fresh pic_ids.
        insertPics(writableDatabase, transaksiId, insertPics);
    }
    /**
     * Rewrites the row's fields, sets it tracked, marks it unplaced, replaces the tags that
     * changed, and renumbers with balances rebuilt. value is written to transaksi_saldo, and
     * recalculatePositions then rewrites it because the row is unplaced.
     */
    public void updateTransaksi(SQLiteDatabase writableDatabase, TagModel tagModel, int transaksiId, Date tanggal, String keterangan, double debet, double kredit, double value, ArrayList<String> oldTags, ArrayList<String> newTags) {
        Log.d("TransaksiModel", "oldTags " + StringUtils.join(",", oldTags) + " newTags " + StringUtils.join(",", newTags));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String sqlStatement = "UPDATE transaksi SET\n" +
                "transaksi_isuntracked = 0,\n" +
                "transaksi_tanggal = strftime('%s', '" + df.format(tanggal) + "'),\n" +
                "transaksi_ket = ?,\n" +
                "transaksi_debet = ?,\n" +
                "transaksi_kredit = ?,\n" +
                "transaksi_saldo = ?,\n" +
                "transaksi_datepos = ?\n" +
                "WHERE transaksi_id = ?";
        SQLiteStatement updateStatement = writableDatabase.compileStatement(sqlStatement);
        updateStatement.clearBindings();
        updateStatement.bindString(1, keterangan);
        updateStatement.bindDouble(2, debet);
        updateStatement.bindDouble(3, kredit);
        updateStatement.bindDouble(4, value);
        // Marking the row unplaced makes recalculatePositions move it to its place for the new
        // date.
        updateStatement.bindLong(5, Integer.MAX_VALUE);
        updateStatement.bindLong(6, transaksiId);
        updateStatement.executeUpdateDelete();

        SparseArray<String> allTagVals = tagModel.getTagNames(tagModel.getDatabase());
        ArrayList<String> tagsToInsert = new ArrayList<>();
        tagsToInsert.addAll(newTags);
        ArrayList<Integer> tagIdsToRemove = new ArrayList<>();
        // Each old tag that is also in newTags cancels one occurrence from tagsToInsert, and each
        // old tag missing from newTags is queued for removal by id. Example: old [a, b] and new
        // [b, c] remove a and insert c.
        for(int i = 0; i < oldTags.size(); i++) {
            String prevTag = oldTags.get(i);
            int tagIdx = tagsToInsert.indexOf(prevTag);
            if(tagIdx == -1) {
                // The id is looked up by name, so every old tag name must exist in TagModel's
                // table.
                tagIdsToRemove.add(allTagVals.keyAt(ListUtils.indexOfValue(allTagVals, prevTag)));
            } else {
                tagsToInsert.remove(tagIdx);
            }
        }

        // Each delete runs on its own, outside a transaction; only the inserts below are grouped.
        for(int ii = 0; ii < tagIdsToRemove.size(); ii++) {
            String deleteTagTransaksi = "transaksi_id = " + transaksiId + " AND tag_id = " + tagIdsToRemove.get(ii);
            writableDatabase.delete("transaksi_tag", deleteTagTransaksi, null);
        }
        Log.d("TransaksiModel", "tagIdsToRemove " + StringUtils.join(",", tagIdsToRemove));

        ArrayList<String> inserts = buildTagInserts(tagModel, transaksiId, tagsToInsert);
        writableDatabase.beginTransaction();
        for(int ii = 0; ii < inserts.size(); ii++) {
            SQLiteStatement stInsert = writableDatabase.compileStatement(inserts.get(ii));
            stInsert.executeInsert();
            stInsert.clearBindings();
        }

        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

        recalculatePositions(writableDatabase, true);
    }

    /**
     * Loads one row with its tags through loadTransaksi using an id condition, and returns null
     * when no row has that id.
     */
    public TransaksiModel.Transaksi loadTransaksiById(SQLiteDatabase writableDatabase, TagModel tagModel, int id) {
        TransaksiModel.QueryFilter tQueryFilter = new TransaksiModel.QueryFilter();
        tQueryFilter.extraWhere = "transaksi_id = " + id;
        ArrayList<TransaksiModel.Transaksi> transaksis = loadTransaksi(writableDatabase, tagModel, tQueryFilter, false, null);

        if(transaksis.isEmpty())
            return null;
        return transaksis.get(0);
    }
    /**
     * Reads the account's rows matching the filter, newest first by datepos, with tags attached.
     * With getRowCount, the total match count, ignoring LIMIT, goes to outRowCount[0]. Otherwise
     * outRowCount may be null.
     */
    public ArrayList<TransaksiModel.Transaksi> loadTransaksi(SQLiteDatabase writableDatabase, TagModel tagModel, TransaksiModel.QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        Log.d("TransaksiModel", "loadTransaksi");
        ArrayList<String> filters = buildWhereClauses(writableDatabase, tQueryFilter);
        String sql = "FROM transaksi";
        if(filters.size() > 0)
            sql += " WHERE " + StringUtils.join(" AND ", filters);
        sql += " ORDER BY transaksi_datepos DESC";

        // transaksi_tanggal_str renders the stored seconds as a yyyy-MM-dd day in UTC.
        String sqlData = "SELECT *, date(transaksi_tanggal, 'unixepoch') as transaksi_tanggal_str, transaksi_kredit - transaksi_debet as transaksi_value,\n" +
            "strftime('%Y', date(transaksi_tanggal, 'unixepoch')) as tahun, strftime('%m', date(transaksi_tanggal, 'unixepoch')) as bulan\n" + sql;
        if(tQueryFilter.limit > 0) {
            sqlData += " LIMIT " + tQueryFilter.limit;
            if(tQueryFilter.offset > 0)
                sqlData += " OFFSET " + tQueryFilter.offset;
        }

        int acctId = getSimpananId(writableDatabase);
        ArrayList<TransaksiModel.Transaksi> transaksis = new ArrayList<>();
        SparseArray<TransaksiModel.Transaksi> transaksiById = new SparseArray<>();
        Log.d("TransaksiModel", "querying from " + writableDatabase.getPath() + ": " + sqlData);
        Cursor cur = writableDatabase.rawQuery(sqlData, null);
        if(cur.moveToFirst()) {
            int iId = cur.getColumnIndex("transaksi_id");
            int iTanggal = cur.getColumnIndex("transaksi_tanggal");
            int iTanggalStr = cur.getColumnIndex("transaksi_tanggal_str");
            int iKet = cur.getColumnIndex("transaksi_ket");
            int iDebet = cur.getColumnIndex("transaksi_debet");
            int iKredit = cur.getColumnIndex("transaksi_kredit");
            int iSaldo = cur.getColumnIndex("transaksi_saldo");
            int iIsUntracked = cur.getColumnIndex("transaksi_isuntracked");
            do {
                TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
                t.id = cur.getInt(iId);
                // Stored seconds are turned back into milliseconds for Date.
                t.tanggal = new Date(cur.getLong(iTanggal) * 1000);
                t.tanggalStr = cur.getString(iTanggalStr);
                t.keterangan = cur.getString(iKet);
                t.debet = cur.getDouble(iDebet);
                t.kredit = cur.getDouble(iKredit);
                t.saldo = cur.getDouble(iSaldo);
                t.isUntracked = cur.getInt(iIsUntracked) != 0;
                // Every row gets the account id parsed from the database path.
                t.simpananId = acctId;
                transaksis.add(t);
                transaksiById.put(t.id, t);

            } while (cur.moveToNext());
        }
        cur.close();
        Log.d("TransaksiModel", "queried " + transaksis.size() + " row");
        // Tags are attached by id through transaksiById, which holds the same objects as the
        // returned list.
        loadTags(writableDatabase, tagModel, transaksiById);

        if(getRowCount) {
            // The count uses the same FROM and WHERE without LIMIT, so it covers all matching
            // rows, not just the page.
            String countTransaksi = "SELECT count(*) as count " + sql;
            Cursor curCount = writableDatabase.rawQuery(countTransaksi, null);
            if(curCount.moveToFirst()) {
                outRowCount[0] = curCount.getInt(curCount.getColumnIndex("count"));
            }
            curCount.close();
        }
        
        return transaksis;
    }
    /**
     * Sums debet and kredit per calendar month of the account, newest month first, with LIMIT and
     * OFFSET counting months. Each month gets the account's balance after it, built from
     * getSaldoStart.
     */
    public ArrayList<TransaksiModel.MonthlySummary> queryMonthly(SQLiteDatabase writableDatabase, TransaksiModel.QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        ArrayList<String> filters = buildWhereClauses(writableDatabase, tQueryFilter);
        String sql = "FROM transaksi t";
        if(filters.size() > 0)
            sql += " WHERE " + StringUtils.join(" AND ", filters);
        // Grouping by the zero-padded year-month string and sorting it descending puts the newest
        // month first.
        sql += " GROUP BY tahun_bulan ORDER BY tahun_bulan DESC";

        String sqlData = "SELECT strftime('%Y', date(transaksi_tanggal, 'unixepoch')) as tahun,\n" +
                "strftime('%m', date(transaksi_tanggal, 'unixepoch')) as bulan,\n" +
                "strftime('%Y-%m', date(transaksi_tanggal, 'unixepoch')) as tahun_bulan,\n" +
                "SUM(transaksi_debet) as debet_bulanan,\n" +
                "SUM(transaksi_kredit) as kredit_bulanan,\n" +
                "SUM(transaksi_kredit) - SUM(transaksi_debet) as value_bulanan\n" + sql;
        if(tQueryFilter.limit > 0) {
            sqlData += " LIMIT " + tQueryFilter.limit;
            if(tQueryFilter.offset > 0)
                sqlData += " OFFSET " + tQueryFilter.offset;
        }

        int acctId = getSimpananId(writableDatabase);
        ArrayList<TransaksiModel.MonthlySummary> monthlySummary = new ArrayList<>();
        Cursor cur = writableDatabase.rawQuery(sqlData, null);
        if(cur.moveToFirst()) {
            int iYear = cur.getColumnIndex("tahun");
            int iMonth = cur.getColumnIndex("bulan");
            int iDebet = cur.getColumnIndex("debet_bulanan");
            int iKredit = cur.getColumnIndex("kredit_bulanan");
            do {
                TransaksiModel.MonthlySummary t = new TransaksiModel.MonthlySummary();
                t.year = cur.getString(iYear);
                t.month = cur.getString(iMonth);
                t.debet = cur.getDouble(iDebet);
                t.kredit = cur.getDouble(iKredit);
                t.simpananId = acctId;
                monthlySummary.add(t);
            } while (cur.moveToNext());
        }
        cur.close();

        if(monthlySummary.size() > 0) {
            // Each summary's saldo is the start balance plus the nets of it and of every older
            // summary; the list is newest first, so it is walked from the end.
            double saldoStart = getSaldoStart(writableDatabase, tQueryFilter);

            // Example: start balance 100, a later month with net +20 and an earlier one with net
            // -10: the earlier month gets 90, then the later one 110.
            for (int i = monthlySummary.size() - 1; i >= 0; i--) {
                TransaksiModel.MonthlySummary s = monthlySummary.get(i);
                saldoStart += s.kredit - s.debet;
                s.saldo = saldoStart;
            }
        }


        if(getRowCount) {
            // The grouped query is wrapped as a subquery, so count(*) counts months, not transaksi
            // rows.
            String sqlCountQuery = "SELECT count(*) as count FROM (  " + "SELECT strftime('%Y-%m', date(transaksi_tanggal, 'unixepoch')) as tahun_bulan\n" +
                    sql + ") a";
            Log.d("TransaksiModel", "loadMonthly get row count: " + sqlCountQuery);
            Cursor curCount = writableDatabase.rawQuery(sqlCountQuery, null);
            if(curCount.moveToFirst()) {
                int iCount = curCount.getColumnIndex("count");
                outRowCount[0] = curCount.getInt(iCount);
            }
            curCount.close();
        }

        return monthlySummary;
    }

    /**
     * Same as queryMonthly per calendar year. The entries are MonthlySummary objects with month
     * left null, returned as PeriodSummary.
     */
    public ArrayList<TransaksiModel.PeriodSummary> queryAnnually(SQLiteDatabase writableDatabase, TransaksiModel.QueryFilter tQueryFilter, boolean getRowCount, int[] outRowCount) {
        ArrayList<String> filters = buildWhereClauses(writableDatabase, tQueryFilter);
        String sql = "FROM transaksi t";
        if(filters.size() > 0)
            sql += " WHERE " + StringUtils.join(" AND ", filters);
        sql += " GROUP BY tahun ORDER BY tahun DESC";

        String sqlData = "SELECT strftime('%Y', date(transaksi_tanggal, 'unixepoch')) as tahun,\n" +
                "SUM(transaksi_debet) as debet_tahunan,\n" +
                "SUM(transaksi_kredit) as kredit_tahunan,\n" +
                "SUM(transaksi_kredit) - SUM(transaksi_debet) as value_tahunan\n" + sql;
        if(tQueryFilter.limit > 0) {
            sqlData += " LIMIT " + tQueryFilter.limit;
            if(tQueryFilter.offset > 0)
                sqlData += " OFFSET " + tQueryFilter.offset;
        }

        int acctId = getSimpananId(writableDatabase);
        ArrayList<TransaksiModel.PeriodSummary> yearlySummary = new ArrayList<>();
        Cursor cur = writableDatabase.rawQuery(sqlData, null);
        if(cur.moveToFirst()) {
            int iYear = cur.getColumnIndex("tahun");
            int iDebet = cur.getColumnIndex("debet_tahunan");
            int iKredit = cur.getColumnIndex("kredit_tahunan");
            do {
                TransaksiModel.PeriodSummary t = new TransaksiModel.MonthlySummary();
                t.year = cur.getString(iYear);
                t.debet = cur.getDouble(iDebet);
                t.kredit = cur.getDouble(iKredit);
                t.simpananId = acctId;
                yearlySummary.add(t);
            } while (cur.moveToNext());
        }
        cur.close();

        if(yearlySummary.size() > 0) {
            // saldo runs from the balance before startDate through each year, oldest first, as in
            // queryMonthly.
            double saldoStart = getSaldoStart(writableDatabase, tQueryFilter);

            for (int i = yearlySummary.size() - 1; i >= 0; i--) {
                TransaksiModel.PeriodSummary s = yearlySummary.get(i);
                saldoStart += s.kredit - s.debet;
                s.saldo = saldoStart;
            }
        }

        if(getRowCount) {
            // Counts years through a subquery over the grouped rows, so the result is the number
            // of groups.
            String sqlCountQuery = "SELECT count(*) as count FROM (  " + "SELECT strftime('%Y', date(transaksi_tanggal, 'unixepoch')) as tahun\n" +
                    sql + ") a";
            Cursor curCount = writableDatabase.rawQuery(sqlCountQuery, null);
            if(curCount.moveToFirst()) {
                int iCount = curCount.getColumnIndex("count");
                outRowCount[0] = curCount.getInt(iCount);
            }
            curCount.close();
        }

        return yearlySummary;
    }
}
