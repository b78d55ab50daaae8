/*
 * Tag storage kept in its own SQLite file, tag.db, inside a given directory, with a single tag
 * table of id and value. getDatabase opens the file lazily and caches the handle, and close
 * releases it. Callers pass a database into getTagNames and deleteUnusedTags. Unused tags are
 * found by asking TransaksiModel, for each savings entry's transaction database, which
 * transactions carry each tag.
 */
package com.solbenix.savingstrackermobile_v1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.solbenix.androidutil.StringUtils;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import java.util.ArrayList;

public class TagModel {
    private final String dirPath;
    /**
     * Cached handle. It is null before the first getDatabase call and again after close.
     */
    SQLiteDatabase database = null;

    private final Context context;

    public TagModel(Context ctx, String _dirPath) {
        context = ctx;
        dirPath = _dirPath;
    }

    /**
     * Returns a map from tag id to tag value. SparseArray keeps its keys in ascending order, so
     * iterating the result goes by id, not by the query's ORDER BY.
     */
    public SparseArray<String> getTagNames(SQLiteDatabase db) {
        SparseArray<String> tagNames = new SparseArray<String>();
        Cursor c = db.rawQuery("SELECT * FROM tag ORDER BY tag_value",null);
        // An empty table yields an empty array, and the cursor is still closed.
        if(c.moveToFirst()) {
            int colTagId = c.getColumnIndex("tag_id");
            int colTagValue = c.getColumnIndex("tag_value");

            do {
                tagNames.put(c.getInt(colTagId),c.getString(colTagValue));
            }while(c.moveToNext());
        }
        c.close();
        return tagNames;
    }

    public void close() {
        if(database != null) {
            database.close();
        }
        database = null;
    }

    /**
     * A tag is deleted only when its transaction count, summed over every savings key, is zero.
     * The work is tags times savings queries: 3 tags and 2 savings make 6 lookups.
     */
    public void deleteUnusedTags(SQLiteDatabase db, SparseArray<SavingsRepository.SavingsItem> savings, TransaksiModel transaksiModel) {
        SparseArray<String> allTags = getTagNames(db);
        ArrayList<Integer> toDel = new ArrayList<Integer>();
        for(int i=0;i<allTags.size();i++) {
            int tagId = allTags.keyAt(i);
            int txCount = 0;
            for(int j=0;j<savings.size();j++) {
                SQLiteDatabase transaksiDb = transaksiModel.openDatabase(savings.keyAt(j));
                txCount += transaksiModel.getTransaksiIdByTags(transaksiDb,new int[]{tagId}).size();
            }
            if(txCount == 0) {
                toDel.add(tagId);
                Log.d("TagModel","tag "+tagId+","+allTags.get(tagId)+" has 0 transactions");
            }
        }
        // When every tag is in use, no delete statement is issued.
        if(toDel.size() == 0) {
            return;
        }

        // For ids 4 and 7, joining with commas gives the clause tag_id IN (4,7).
        String idsStr = StringUtils.join(",",toDel);
        Log.d("TagModel","deleting tag ids "+idsStr);
        db.delete("tag","tag_id IN ("+idsStr+")",null);
    }

    public SQLiteDatabase getDatabase() {
        if(database == null) {
            // The helper is version 1 and points at dirPath/tag.db. onCreate builds the table only
            // when that file is new.
            database = new SQLiteOpenHelper(context,dirPath+"/tag.db",null,1) {
                @Override public void onCreate(SQLiteDatabase db) {
                    String sql = "CREATE TABLE IF NOT EXISTS tag ("+
                            "tag_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                            "tag_value TEXT)";
                    db.execSQL(sql);
                }

                @Override public void onOpen(SQLiteDatabase db) {
                    super.onOpen(db);
                    Log.d("TagModel","onOpen oooiii");
                }

                @Override public void onUpgrade(SQLiteDatabase db,int oldVer,int newVer) {
                }
            }.getWritableDatabase();
        }
        return database;
    }
}
