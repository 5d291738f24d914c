/*
 * Stores key-value pairs in a SQLite table named data, whose size column holds each row's key
 * length plus value length so that usage can be summed. The instance only opens the store through
 * LocalStorageJNI, while static helpers run each operation on a given SQLiteDatabase. The helpers
 * catch exceptions, print the stack trace and return a fallback such as -1, null, 0 or false.
 * setItem enforces a character limit against a running total that the caller passes in and gets
 * back, and getCurrentSize can recompute that total from the size column.
 */
package com.syvonix.lib.game.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.LocalStorageJNI;

@SuppressLint("Range")
public class LocalStorageModule {

    private final LocalStorageJNI storage;

    public LocalStorageModule(GameSystemJNI system) {
        this.storage = new LocalStorageJNI(system);
    }

    public void init2(Activity activity, String dbPath, int version) {
        Log.v("fin_local_storage_java", "Enter ModuleLocalStorage::init(Activity activity, @NotNull String dataBasePath)");
        this.storage.open(activity, dbPath, version);
    }

    /**
     * The schema version is fixed at 2, so a database created at version 1 goes through onUpgrade
     * to gain the size column.
     */
    public static class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String dbName) {
            super(context, dbName, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.v("fin_local_storage_java", "Enter DBOpenHelper::onCreate(SQLiteDatabase db)");
            // key is the primary key, which is what lets setItem's replace into overwrite an
            // existing entry.
            String sql = "create table if not exists data('key' text primary key,'value' text,'size' integer);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v("fin_local_storage_java", "Enter DBOpenHelper::onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)");
            // Each statement has its own try, so a failed alter still lets the backfill run. For
            // example, key "ab" with value "xyz" gets size 5.
            if (oldVersion == 1) {
                // add size column and fill it with sum of char number of k&v
                try {
                    db.execSQL("alter table data add size integer");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    db.execSQL("update data set size = length(data.'key') + length(data.'value')");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // not implemented
        }
    }

    /**
     * Returns the new total or -1, and nothing is written when the limit is exceeded. For example,
     * with currentSize 100 and maxSize 110, a new key "k" with value "hello" adds 5 + 1 = 6 and
     * returns 106. Replacing an existing value "hi" with "hello" adds 5 - 2 = 3 and returns 103.
     */
    public static long setItem(SQLiteDatabase db, long maxSize, long currentSize, String key, String value) {
        try {
            long kvLen = value.length();
            String originalValue = getItem(db, key);
            if (originalValue != null) {
                kvLen -= originalValue.length();
            } else {
                kvLen += key.length();
            }
            if (currentSize + kvLen > maxSize) {
                Log.e("fin_local_storage_java", "setItem:fail exceed storage max number of char " + maxSize);
                return -1;
            }
            // The stored size is always the full key plus value length, which is what removeItem
            // later returns.
            db.execSQL("replace into data('key', 'value', 'size')values(?,?, ?)", new Object[]{key, value, (long) (value.length() + key.length())});
            return currentSize + kvLen;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the stored size of the deleted row so the caller can subtract it from its total. It
     * returns -1 when the key is absent or on error. The loop returns on the first row.
     */
    public static long removeItem(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.rawQuery("select size from data where data.'key'=?", new String[]{key})) {
            while (cursor.moveToNext()) {
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                db.execSQL("delete from data where data.'key'=?", new Object[]{key});
                return size;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getLength(SQLiteDatabase db) {
        int keys = 0;
        try (Cursor cursor = db.rawQuery("select count(*) as nums from data", null)) {
            while (cursor.moveToNext()) {
                keys = cursor.getInt(cursor.getColumnIndex("nums"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Returns null for a missing key. A second matching row is logged and ignored, and the first
     * value is kept.
     */
    public static String getItem(SQLiteDatabase db, String key) {
        String value = null;
        try (Cursor cursor = db.rawQuery("select value from data where data.'key'=?", new String[]{key})) {
            while (cursor.moveToNext()) {
                if (value != null) {
                    Log.e("fin_local_storage_java", "The key contains more than one value.");
                    break;
                }
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Sums the size column over all rows in a single aggregate query; this gives the total that
     * setItem checks against.
     */
    public static long getCurrentSize(SQLiteDatabase db) {
        long currentSize = 0;
        try (Cursor cursor = db.rawQuery("select sum(size) as currentSize from data", null)) {
            while (cursor.moveToNext()) {
                currentSize = cursor.getLong(cursor.getColumnIndex("currentSize"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentSize;
    }

    public static boolean clear(SQLiteDatabase db) {
        try {
            db.execSQL("delete from data");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks rows in rowid order, normally insertion order. For example, with keys a, b, c
     * inserted, idx 1 gives "b". Because replace into deletes and reinserts the row, rewriting a
     * key normally moves it to the end. An index outside 0 to count - 1 returns null.
     */
    public static String getKeyAt(SQLiteDatabase db, int idx) {
        String key = null;
        try (Cursor cursor = db.rawQuery("select data.'key' from data order by rowid asc", null)) {
            if (idx < 0 || idx >= cursor.getCount()) {
                return null;
            }
            int tmp = 0;
            while (cursor.moveToNext()) {
                if (tmp == idx) {
                    key = cursor.getString(cursor.getColumnIndex("key"));
                    break;
                }
                tmp++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }
}
