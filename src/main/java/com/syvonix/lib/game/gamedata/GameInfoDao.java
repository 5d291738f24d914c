/*
 * Reads and writes apps rows through the ContentResolver at AppsContract.CONTENT_URI, so every
 * call goes through the provider. A row is keyed by the pair userId and appId. save first tries
 * update on that pair and falls back to insert when nothing matched. toContentValues turns only
 * the set fields of a GameInfo into column values, so a partial object changes only the columns it
 * carries. find builds a filter object, and query returns the first matching row or null.
 */
package com.syvonix.lib.game.gamedata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameInfoDao {

    /**
     * AppContentHandler.updateAuthority reads this through getPackageName; while it is null or
     * empty, no second authority is registered.
     */
    private static String packageName = null;

    /**
     * Returns true only when at least one row with this user and app pair was changed; it returns
     * false for empty keys, for no values, or for no match.
     */
    public static boolean update(GameInfo info) {
        ContentResolver resolver = GameContext.getContext().getContentResolver();
        String where = String.format("%s = ? and %s = ? ", AppDatabaseHelper.COLUMN_USER_ID,
                AppDatabaseHelper.COLUMN_APP_ID);

        if ((TextUtils.isEmpty(info.userId)) || (TextUtils.isEmpty(info.appId))) {
            Log.e("runtime_provider", "UpdateGameInfo row.userID or row.gameID is empty.");
            return false;
        }

        ContentValues values = toContentValues(info);

        if (values.size() == 0) {
            return false;
        }

        // Arguments follow the order of the placeholders: user_id first, then app_id.
        int count = resolver.update(getContentUri(), values, where, new String[]{info.userId, info.appId});
        if (count > 0)
            return true;

        return false;
    }

    public static boolean save(GameInfo info) {
        // A false result from update because of empty keys also makes insert return false, so save
        // reports false.
        if (!update(info)) {
            return insert(info);
        }
        return true;
    }

    /**
     * Boxed fields are written only when non-null, and extend and reserve only when non-empty, so
     * an empty string is never stored through this path. For example, userId "u", appId "a" and
     * played 1 yield exactly three values.
     */
    private static ContentValues toContentValues(GameInfo info) {
        ContentValues values = new ContentValues();
        if (info.userId != null) {
            values.put(AppDatabaseHelper.COLUMN_USER_ID, info.userId);
        }
        if (info.appId != null) {
            values.put(AppDatabaseHelper.COLUMN_APP_ID, info.appId);
        }
        if (info.played != null) {
            values.put(AppDatabaseHelper.COLUMN_PLAYED, info.played);
        }
        if (info.playAtTime != null) {
            values.put(AppDatabaseHelper.COLUMN_PLAY_AT_TIME, info.playAtTime);
        }
        if (info.removed != null) {
            values.put(AppDatabaseHelper.COLUMN_REMOVED, info.removed);
        }
        if (info.authLocation != null) {
            values.put(AppDatabaseHelper.COLUMN_AUTH_LOCATION, info.authLocation);
        }
        if (info.authRecord != null) {
            values.put(AppDatabaseHelper.COLUMN_AUTH_RECORD, info.authRecord);
        }
        if (info.authUserInfo != null) {
            values.put(AppDatabaseHelper.COLUMN_AUTH_USERINFO, info.authUserInfo);
        }
        if (info.authWritePhotosAlbum != null) {
            values.put(AppDatabaseHelper.COLUMN_AUTH_WRITE_PHOTOS_ALBUM, info.authWritePhotosAlbum);
        }
        if (info.authCamera != null) {
            values.put(AppDatabaseHelper.COLUMN_AUTH_CAMERA, info.authCamera);
        }
        if (!TextUtils.isEmpty(info.extend)) {
            values.put(AppDatabaseHelper.COLUMN_EXTEND, info.extend);
        }
        if (!TextUtils.isEmpty(info.reserve)) {
            values.put(AppDatabaseHelper.COLUMN_RESERVE, info.reserve);
        }

        return values;
    }

    private static GameInfo query(GameInfo s) {
        ContentResolver resolver = GameContext.getContext().getContentResolver();
        GameInfo info = null;
        // The constant true clause lets every filter start with "and". userId "u" with played 1
        // gives " 1 = 1  and  user_id = ?  and  played = 1 " with args ["u"].
        String where = " 1 = 1 ";
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(s.userId)) {
            where += String.format(" and  %s = ? ", AppDatabaseHelper.COLUMN_USER_ID);
            args.add(s.userId);
        }
        if (!TextUtils.isEmpty(s.appId)) {
            where += String.format(" and  %s = ? ", AppDatabaseHelper.COLUMN_APP_ID);
            args.add(s.appId);
        }
        if (s.removed != null) {
            where += String.format(" and  %s = ? ", AppDatabaseHelper.COLUMN_REMOVED);
            // removed is bound as text, unlike the other integer fields, which are formatted into
            // the SQL.
            args.add(String.valueOf(s.removed));
        }
        if (s.played != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_PLAYED, s.played);
        }
        if (s.authLocation != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_AUTH_LOCATION, s.authLocation);
        }
        if (s.authUserInfo != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_AUTH_USERINFO, s.authUserInfo);
        }
        if (s.authRecord != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_AUTH_RECORD, s.authRecord);
        }
        if (s.authCamera != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_AUTH_CAMERA, s.authCamera);
        }
        if (s.authWritePhotosAlbum != null) {
            where += String.format(Locale.getDefault(), " and  %s = %d ", AppDatabaseHelper.COLUMN_AUTH_WRITE_PHOTOS_ALBUM, s.authWritePhotosAlbum);
        }
        if (s.extend != null) {
            where += String.format(" and  %s = ? ", AppDatabaseHelper.COLUMN_EXTEND);
            args.add(s.extend);
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[]{
                    AppDatabaseHelper.COLUMN_USER_ID,
                    AppDatabaseHelper.COLUMN_APP_ID,
                    AppDatabaseHelper.COLUMN_PLAYED,
                    AppDatabaseHelper.COLUMN_PLAY_AT_TIME,
                    AppDatabaseHelper.COLUMN_REMOVED,
                    AppDatabaseHelper.COLUMN_AUTH_LOCATION,
                    AppDatabaseHelper.COLUMN_AUTH_RECORD,
                    AppDatabaseHelper.COLUMN_AUTH_USERINFO,
                    AppDatabaseHelper.COLUMN_AUTH_WRITE_PHOTOS_ALBUM,
                    AppDatabaseHelper.COLUMN_AUTH_CAMERA,
                    AppDatabaseHelper.COLUMN_EXTEND,
                    AppDatabaseHelper.COLUMN_RESERVE,
            };
            // No sort order is given, and only the first row is read, so with several matches
            // which row comes back is up to SQLite.
            cursor = resolver.query(getContentUri(), columns, where, args.toArray(new String[0]), null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new GameInfo();
                // Indexes follow the order of the columns array above; reordering that array
                // requires changing these reads too.
                info.userId = cursor.getString(0);
                info.appId = cursor.getString(1);
                info.played = cursor.getInt(2);
                info.playAtTime = cursor.getLong(3);
                info.removed = cursor.getInt(4);
                info.authLocation = cursor.getInt(5);
                info.authRecord = cursor.getInt(6);
                info.authUserInfo = cursor.getInt(7);
                info.authWritePhotosAlbum = cursor.getInt(8);
                info.authCamera = cursor.getInt(9);
                info.extend = cursor.getString(10);
                info.reserve = cursor.getString(11);
            }
        } catch (Exception e) {
            Log.e("runtime_provider", "_GetGameInfo, Exception:" + e);
        } finally {
            // Closed in finally so the cursor is released on both the success path and the
            // exception path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Applies the same key check as update. It returns true once resolver.insert returns, without
     * looking at the row URI.
     */
    private static boolean insert(GameInfo info) {
        ContentResolver resolver = GameContext.getContext().getContentResolver();

        if ((TextUtils.isEmpty(info.userId)) || (TextUtils.isEmpty(info.appId))) {
            Log.e("runtime_provider", "_InsertGameInfo row.userID or row.gameID is empty.");
            return false;
        }
        ContentValues values = toContentValues(info);

        if (values.size() == 0) {
            return false;
        }

        resolver.insert(getContentUri(), values);

        return true;
    }

    private static Uri getContentUri() {
        return AppsContract.CONTENT_URI;
    }

    /**
     * Only the two keys are set, so the other filters stay off; a null or empty key drops that
     * condition, and the first row found is returned.
     */
    public static GameInfo find(String userId, String appId) {
        GameInfo toFind = new GameInfo();
        toFind.userId = userId;
        toFind.appId = appId;

        return query(toFind);
    }

    /**
     * Package-private so that AppContentHandler can read the stored name.
     */
    static String getPackageName() {
        return packageName;
    }


}
