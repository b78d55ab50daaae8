/*
 * Keeps app settings as text key/value rows in a SQLite table named setting. getDatabase opens a
 * writable connection, creating the table when the file is new, and keeps it for reuse.
 * loadSettings and saveSetting act only on the handle they are passed, so callers fetch it with
 * getDatabase first. After close, the next getDatabase opens a fresh connection.
 */
package com.solbenix.savingstrackermobile_v1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solbenix.androidutil.SparseMap;

/**
 * Settings live as key/value rows in settings.db under dirPath. The connection is opened on first
 * getDatabase and cached until close().
 */
public class SettingsRepository {
    private final String dirPath;
    /**
     * Null until getDatabase opens a connection, and null again after close.
     */
    SQLiteDatabase database = null;

    private final Context context;

    public SettingsRepository(Context ctx, String _dirPath) {
        context = ctx;
        dirPath = _dirPath;
    }

    /**
     * Every stored row, keyed by setting_key. A key that was never saved is absent.
     */
    public SparseMap<String, String> loadSettings(SQLiteDatabase db) {
        SparseMap<String, String> settings = new SparseMap<>();
        Cursor c = db.rawQuery("SELECT setting_key, setting_value FROM setting", null);
        // On an empty table moveToFirst is false, so an empty map is returned; the column indexes
        // are looked up once, not per row.
        if (c.moveToFirst()) {
            int colKey = c.getColumnIndex("setting_key");
            int colValue = c.getColumnIndex("setting_value");

            do {
                settings.put(c.getString(colKey), c.getString(colValue));
            } while (c.moveToNext());
        }
        c.close();
        return settings;
    }

    /**
     * setting_key is the primary key, so saving a key again replaces its value.
     */
    public void saveSetting(SQLiteDatabase db, String key, String value) {
        // The key and value are bound as arguments, so quotes in them cannot break the statement.
        db.execSQL("INSERT OR REPLACE INTO setting (setting_key, setting_value) VALUES (?, ?)", new Object[]{key, value});
    }

    public void close() {
        if (database != null) {
            database.close();
        }
        // Cleared so that getDatabase reopens the database rather than handing out a closed
        // handle.
        database = null;
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            // At version 1, onCreate runs only when the file does not yet exist. onUpgrade is
            // empty, so raising the version would leave the schema unchanged.
            database = new SQLiteOpenHelper(context, dirPath + "/settings.db", null, 1) {
                @Override public void onCreate(SQLiteDatabase db) {
                    String sql = "CREATE TABLE IF NOT EXISTS setting (" +
                            "setting_key TEXT PRIMARY KEY, " +
                            "setting_value TEXT)";
                    db.execSQL(sql);
                }

                @Override public void onOpen(SQLiteDatabase db) {
                    super.onOpen(db);
                    Log.d("SettingsRepository", "onOpen");
                }

                @Override public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
                }
            }.getWritableDatabase();
        }
        return database;
    }
}
