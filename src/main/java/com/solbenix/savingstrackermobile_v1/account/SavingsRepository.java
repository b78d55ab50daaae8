/*
 * Stores savings entries in SQLite under dirPath using two kinds of database. A main database
 * holds one simpanan row per saving (id, name, type), and a separate database per saving at
 * dirPath/<id>/ext_attr.db holds key/value attributes, where the icon index lives under the key
 * icon_id. Both kinds are opened lazily and cached: getMainDb keeps one handle, getExtAttrDb keeps
 * one per id, and closeAll closes and forgets them all. Reads combine a main row with that
 * saving's icon index into a SavingsItem. The static tables map a type index to its name, icon
 * drawables and colors, with the icon index used as an array position.
 */
package com.solbenix.savingstrackermobile_v1.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.solbenix.androidutil.FileUtils;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.StringUtils;
import com.solbenix.savingstrackermobile_v1.R;

import java.io.File;
import java.io.IOException;

public class SavingsRepository {

    /**
     * Type index to type name; getIconResId and getIconColor look a name up here and use its
     * position to index typeIconResIds and typeColors.
     */
    public static SparseArray<String> typeNames = new SparseArray<String>() {{
        put(0, "Tabungan");
        put(1, "Dompet");
        put(2, "Celengan");
        put(3, "Lain-lain");
    }};

    /**
     * Icon drawables per type index. Type 0 has five entries and types 1 and 2 have four, while
     * type 3 reuses the type 0 array itself.
     */
    public static SparseArray<int[]> typeIconResIds = new SparseArray<int[]>() {{
        put(0, new int[]{R.drawable.savingicon_bank_blue, R.drawable.savingicon_bank_yellow, R.drawable.savingicon_bank_red, R.drawable.savingicon_bank_green, R.drawable.savingicon_bank_grey});
        put(1, new int[]{R.drawable.savingicon_wallet_blue, R.drawable.savingicon_wallet_brown, R.drawable.savingicon_wallet_black, R.drawable.savingicon_wallet_red});
        put(2, new int[]{R.drawable.savingicon_piggy_orange, R.drawable.savingicon_piggy_green, R.drawable.savingicon_piggy_turquoise, R.drawable.savingicon_piggy_grey});
        put(3, get(0));
    }};

    /**
     * One color per icon, in the same order as the icons. Type 3 shares the type 0 array.
     */
    public static SparseArray<String[]> typeColors = new SparseArray<String[]>() {{
        put(0, new String[]{"#0076ac", "#f3b126", "#9c1f20", "#7bca8e", "#8c8f90"});
        put(1, new String[]{"#1d3b9a", "#8a6035", "#393b3a", "#bf1b25"});
        put(2, new String[]{"#d38713", "#86c92f", "#00a99b", "#6b6e6f"});
        put(3, get(0));
    }};

    String dirPath;
    Context context;

    /**
     * Opened on the first getMainDb call and reset to null by closeAll.
     */
    SQLiteDatabase mainDb = null;
    // One attribute database per savings entry, keyed by its id
    SparseArray<SQLiteDatabase> extAttrDbs = new SparseArray<>();

    public SavingsRepository(Context context, String dirPath) {
        this.context = context;
        this.dirPath = dirPath;
    }

    /**
     * Reads the icon_id attribute from the saving's attribute database, opening and caching that
     * database if needed. A missing row yields 0, and any value outside 0 to 4 becomes 0, so a
     * stored 7 comes back as 0.
     */
    private int readIconId(int simpananId) {
        SQLiteDatabase extAttrDb = getExtAttrDb(simpananId);
        int iconId = 0;
        Cursor result = extAttrDb.rawQuery("SELECT attr_val_num FROM ext_attr WHERE attr_key = 'icon_id'", null);
        if (result.moveToFirst() && result.getCount() > 0) {
            iconId = result.getInt(result.getColumnIndex("attr_val_num"));
        }
        result.close();

        if (iconId < 0 || iconId > 4) {
            iconId = 0;
        }
        return iconId;
    }

    /**
     * Inserts the main row, then uses the id returned by insert to open that saving's attribute
     * database and store the icon index under icon_id. Returns that id.
     */
    public long addSavings(SQLiteDatabase savingsDb, String name, String type, int iconId) {
        ContentValues itemValues = new ContentValues();
        itemValues.put("simpanan_nama", name);
        itemValues.put("simpanan_tipe", type);
        long savingsId = savingsDb.insert("simpanan", null, itemValues);

        SQLiteDatabase extAttrDb = getExtAttrDb((int) savingsId);
        ContentValues attrValues = new ContentValues();
        attrValues.put("attr_key", "icon_id");
        attrValues.put("attr_val_num", iconId);
        extAttrDb.insert("ext_attr", null, attrValues);

        return savingsId;
    }

    /**
     * On the first request for an id, opens the attribute database and caches it. Later calls
     * return the same handle until closeAll or deleteSavings drops it. The first open of a new
     * file runs onCreate, which creates the ext_attr table.
     */
    public SQLiteDatabase getExtAttrDb(int savingsId) {
        if (extAttrDbs.indexOfKey(savingsId) < 0) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(this.context,
                    dirPath + "/" + savingsId + "/ext_attr.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS ext_attr (\n" +
                            "attr_key TEXT,\n" +
                            "attr_type TEXT,\n" +
                            "attr_val_text TEXT,\n" +
                            "attr_val_num NUMBER,\n" +
                            "attr_val_blob BLOB)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    super.onOpen(db);
                }
            };

            extAttrDbs.put(savingsId, helper.getWritableDatabase());
        }

        return extAttrDbs.get(savingsId);
    }

    /**
     * Reads every main row into a map keyed by saving id, setting amount to 0 and loading each
     * icon index, which opens every saving's attribute database. An empty table gives an empty
     * map.
     */
    public SparseArray<SavingsItem> getAllSavings(SQLiteDatabase savingsDb) {
        SparseArray<SavingsItem> items = new SparseArray<SavingsItem>();

        String query = "SELECT * FROM simpanan";
        Cursor cursor = savingsDb.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            int namaIdx = cursor.getColumnIndex("simpanan_nama");
            int tipeIdx = cursor.getColumnIndex("simpanan_tipe");
            int idIdx = cursor.getColumnIndex("simpanan_id");
            int i = 0;
            do {
                SavingsItem item = new SavingsItem();
                item.id = cursor.getInt(idIdx);
                item.amount = 0;
                item.name = cursor.getString(namaIdx);
                item.type = cursor.getString(tipeIdx);
                item.iconId = this.readIconId(item.id);
                Log.d("SimpananModel", i + " " + item.name + " " + item.type);
                items.put(item.id, item);
                i++;
            } while (cursor.moveToNext());
        } else {
            Log.d("SimpananModel", "no data oooiii");
        }
        cursor.close();

        return items;
    }

    public SparseArray<SavingsItem> getSavingsByIds(SQLiteDatabase savingsDb, int[] simpananIds) {

        // A null or empty id list returns an empty map without touching the database.
        simpananIds = simpananIds == null ? new int[0] : simpananIds;

        if (simpananIds.length == 0) {
            return new SparseArray<SavingsItem>();
        }

        // The ids go into an IN list, and ids with no row are simply absent from the result.
        // amount is left at its default here.
        String query = "SELECT * FROM simpanan WHERE simpanan_id IN (" + StringUtils.join(",", simpananIds) + ")";
        Cursor cursor = savingsDb.rawQuery(query, null);
        SparseArray<SavingsItem> result = new SparseArray<SavingsItem>();
        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("simpanan_id");
            int namaIdx = cursor.getColumnIndex("simpanan_nama");
            int tipeIdx = cursor.getColumnIndex("simpanan_tipe");
            do {
                SavingsItem item = new SavingsItem();
                item.id = cursor.getInt(idIdx);
                item.name = cursor.getString(namaIdx);
                item.type = cursor.getString(tipeIdx);
                item.iconId = this.readIconId(item.id);
                result.put(item.id, item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return result;
    }

    /**
     * Finds the type's position in typeNames and returns the color at iconId in that type's array;
     * if no array is found, it returns the first type 0 color. Example: "Celengan" with iconId 2
     * returns the third entry of the type 2 array.
     */
    public String getIconColor(String type, int iconId) {
        int index = ListUtils.indexOfValue(typeNames, type);
        String[] colors = typeColors.valueAt(index);
        if (colors == null) {
            return typeColors.valueAt(0)[0];
        }
        return colors[iconId];
    }

    /**
     * Closes the main database and every cached attribute database, then clears both caches, so
     * the next getMainDb or getExtAttrDb call reopens from disk.
     */
    public void closeAll() {
        if (mainDb != null) {
            mainDb.close();
        }
        mainDb = null;


        for (int i = 0; i < extAttrDbs.size(); i++) {
            extAttrDbs.valueAt(i).close();
        }
        extAttrDbs.clear();
    }

    /**
     * Negative ids are ignored. The method deletes the main row and closes the saving's attribute
     * database, which getExtAttrDb opens first if it was not cached. It then drops that handle
     * from the cache before deleting the saving's directory, so no later call gets a closed handle
     * back.
     */
    public void deleteSavings(SQLiteDatabase savingsDb, int savingId) throws IOException {
        if (savingId < 0) {
            return;
        }

        savingsDb.execSQL("DELETE FROM simpanan WHERE simpanan_id = " + savingId);
        getExtAttrDb(savingId).close();
        extAttrDbs.remove(savingId);
        FileUtils.delete(new File(dirPath + "/" + savingId));
    }

    /**
     * Updates name and type of the row with this id, then writes the icon index to the attribute
     * table. That update has no where clause, so every row of the table is rewritten to key
     * icon_id with the new value; an empty table stores nothing.
     */
    public void updateSavings(SQLiteDatabase savingsDb, int savingId, String name, String type, int iconId) {
        ContentValues values = new ContentValues();
        values.put("simpanan_nama", name);
        values.put("simpanan_tipe", type);
        savingsDb.update("simpanan", values, "simpanan_id = ?", new String[]{"" + savingId});

        SQLiteDatabase extAttrDb = this.getExtAttrDb(savingId);
        ContentValues attrValues = new ContentValues();
        attrValues.put("attr_key", "icon_id");
        attrValues.put("attr_val_num", iconId);
        extAttrDb.update("ext_attr", attrValues, null, null);
    }

    /**
     * Same lookup as getIconColor, but returns a drawable id, with savingicon_bank_blue as the
     * fallback when no icon array is found.
     */
    public int getIconResId(String savingsType, int iconId) {
        int index = ListUtils.indexOfValue(typeNames, savingsType);
        int[] icons = typeIconResIds.valueAt(index);
        if (icons == null) {
            return R.drawable.savingicon_bank_blue;
        }
        return icons[iconId];
    }

    /**
     * On the first call, opens dirPath/simpanan.db, creating the simpanan table with an
     * autoincrement id if the file is new, and caches the handle until closeAll.
     */
    public SQLiteDatabase getMainDb() {
        if (mainDb == null) {
            mainDb = new SQLiteOpenHelper(this.context, dirPath + "/simpanan.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS simpanan (simpanan_id INTEGER PRIMARY KEY AUTOINCREMENT, simpanan_nama TEXT, simpanan_tipe TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    super.onOpen(db);
                    Log.d("SimpananModel", "onOpen oooiii");
                }
            }.getWritableDatabase();
        }
        return mainDb;
    }

    /**
     * Always returns an item carrying the given id; if no row matches, name and type stay null and
     * iconId stays -1.
     */
    public SavingsItem getSavingsById(SQLiteDatabase savingsDb, int savingId) {
        String query;
        Cursor result;
        SavingsItem item = new SavingsItem();
        item.id = savingId;
        query = "SELECT * FROM simpanan WHERE simpanan_id = " + savingId;
        result = savingsDb.rawQuery(query, null);
        if (result.moveToFirst()) {
            item.name = result.getString(result.getColumnIndex("simpanan_nama"));
            item.type = result.getString(result.getColumnIndex("simpanan_tipe"));
            item.iconId = this.readIconId(savingId);
        }
        result.close();

        return item;
    }

    /**
     * Holder filled by the read methods. iconId starts at -1 and is replaced by readIconId's 0 to
     * 4 result only when a row is found, and amount is set only by getAllSavings.
     */
    public static class SavingsItem {
        public int id;
        public String name;
        public String type;
        public int iconId = -1;
        public double amount;
    }
}
