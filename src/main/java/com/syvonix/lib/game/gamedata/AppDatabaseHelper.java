/*
 * Owns the SQLite file fingame.db at schema version 1 and the column-name constants that the
 * content handler and the DAO use to build queries and values. onCreate creates the apps table.
 * getInstance hands out one helper per process through double-checked locking on a volatile field.
 * onUpgrade steps through each version between old and new, one at a time.
 */
package com.syvonix.lib.game.gamedata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "f";

    public static final String TABLE_APPS = "apps";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_APP_ID = "app_id";
    public static final String COLUMN_PLAYED = "played";
    public static final String COLUMN_REMOVED = "removed";
    public static final String COLUMN_PLAY_AT_TIME = "play_at_time";
    public static final String COLUMN_EXTEND = "extend";
    public static final String COLUMN_RESERVE = "reserve";

    public static final String COLUMN_AUTH_LOCATION = "auth_location";

    @Deprecated
    public static final String COLUMN_AUTH_USERINFO = "auth_user_info";

    public static final String COLUMN_AUTH_RECORD = "auth_record";
    public static final String COLUMN_AUTH_WRITE_PHOTOS_ALBUM = "auth_write_photos_album";
    public static final String COLUMN_AUTH_CAMERA = "auth_camera";


    /**
     * Volatile so that threads which skip the lock in getInstance still see a fully built helper.
     */
    private static volatile AppDatabaseHelper instance = null;

    private AppDatabaseHelper(Context context) {
        // Database file name, no cursor factory, schema version 1.
        super(context, "fingame.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate(db)");
        // user_id and app_id are required; the flag columns default to 0, and play_at_time
        // defaults to the current Unix time in seconds via strftime('%s','now'). IF NOT EXISTS
        // leaves an existing table untouched.
        String CREATE_TABLE_APPS = "CREATE TABLE IF NOT EXISTS " + TABLE_APPS + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_USER_ID + " VARCHAR NOT NULL,"
                + COLUMN_APP_ID + " VARCHAR NOT NULL,"
                + COLUMN_REMOVED + " INTEGER DEFAULT 0,"
                + COLUMN_PLAYED + " INTEGER DEFAULT 0,"
                + COLUMN_EXTEND + " VARCHAR ,"

                + COLUMN_AUTH_LOCATION + " INTEGER DEFAULT 0,"
                + COLUMN_AUTH_USERINFO + " INTEGER DEFAULT 0,"
                + COLUMN_AUTH_RECORD + " INTEGER DEFAULT 0,"
                + COLUMN_AUTH_WRITE_PHOTOS_ALBUM + " INTEGER DEFAULT 0,"
                + COLUMN_AUTH_CAMERA + " INTEGER DEFAULT 0,"

                + COLUMN_RESERVE + " VARCHAR ,"
                + COLUMN_PLAY_AT_TIME + " INTEGER DEFAULT (strftime('%s','now')) "
                + ");";

        db.execSQL(CREATE_TABLE_APPS);
    }


    // Reopens the helper when the open database is not the expected file.
    public static AppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AppDatabaseHelper(context);
                }
            }
        } else {
            // getReadableDatabase opens the database if it is not already open, so this check can
            // trigger file creation.
            final String databasePath = instance.getReadableDatabase().getPath();
            if (!databasePath.endsWith("fingame.db")) {
                instance.close();
                instance = null;
                // The recursive call takes the null branch and builds a fresh helper on the given
                // context.
                return getInstance(context);
            }
        }
        return instance;
    }

    private void upgradeToVersion(SQLiteDatabase db, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 to version 3, for example, this calls upgradeToVersion with 2 and then 3.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            upgradeToVersion(db, version);
        }
    }

}
