/*
 * Serves the read and write operations of a content provider for the single apps table, on behalf
 * of a FinProvider that supplies the Context. A static UriMatcher maps ".../apps" to code 1 (the
 * whole table) and ".../apps/<number>" to code 2 (one row by _id), and each operation switches on
 * that code. Rows are read and written through the shared AppDatabaseHelper instance. Each write
 * tells the content resolver about the change, so cursors registered on the URI can refresh.
 * initialize should run before requests arrive so that the stored-package authority is matched
 * too.
 */
package com.syvonix.lib.game.gamedata;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.game.FinProvider;

public class AppContentHandler {

    /**
     * Evaluated when the class loads, so GameContext.getContext() is called at that moment; the
     * static block below and AppsContract.CONTENT_URI both depend on this value.
     */
    public static final String AUTHORITY = GameContext.getContext().getPackageName() + ".appProvider";

    private final FinProvider provider;
    /**
     * Static and shared by every handler, so authorities added by updateAuthority apply to all
     * instances.
     */
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The codes 1 and 2 registered here are the case labels used by every switch in this
        // class.
        uriMatcher.addURI(AUTHORITY, "apps", 1);
        uriMatcher.addURI(AUTHORITY, "apps/#", 2);
    }

    public AppContentHandler(FinProvider provider) {
        this.provider = provider;
    }

    // Also registers the URIs under the authority of the stored package name, if one is set.
    private static void updateAuthority() {
        final String packageName = GameInfoDao.getPackageName();
        // With no stored name there is nothing extra to register, and only the default authority
        // matches.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        final String authority = packageName + ".appProvider";
        uriMatcher.addURI(authority, "apps", 1);
        uriMatcher.addURI(authority, "apps/#", 2);
    }

    /**
     * Returns true in every case; calling it again registers the same patterns again.
     */
    public boolean initialize() {
        updateAuthority();
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        int type = uriMatcher.match(uri);
        switch (type) {
            case 1:
                qb.setTables(AppDatabaseHelper.TABLE_APPS);
                break;
            case 2:
                qb.setTables(AppDatabaseHelper.TABLE_APPS);
                qb.appendWhere(AppDatabaseHelper.COLUMN_ID + "='" + uri.getPathSegments().get(1) + "'");
                break;
        }

        // No GROUP BY or HAVING is passed; the caller's selection, arguments and sort order go
        // through unchanged.
        Cursor cursor = qb.query(AppDatabaseHelper.getInstance(provider.getContext()).getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Registering the notification URI ties this cursor to the notifyChange calls in insert,
        // update and delete.
        if (provider.getContext() != null) {
            cursor.setNotificationUri(
                    provider.getContext().getContentResolver(),
                    uri);
        }
        return cursor;
    }


    /**
     * A directory type for the table URI, an item type for a single-row URI; any other URI throws.
     */
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/AppProvider.users";
            case 2:
                return "vnd.android.cursor.item/AppProvider.users";
            default:
                throw new IllegalArgumentException("this is unkown uri:" + uri);
        }
    }

    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = AppDatabaseHelper.getInstance(provider.getContext()).getReadableDatabase();
        long id;
        int type = uriMatcher.match(uri);
        switch (type) {
            case 1:
            case 2:
                // Both codes insert into the table; the id segment of an item URI does not affect
                // the insert.
                id = db.insert(AppDatabaseHelper.TABLE_APPS, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknow Uri:" + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, so a positive id means a row was created.
        // For example, inserting into .../apps and getting id 5 returns .../apps/5.
        if (id > 0) {
            Uri uuri = ContentUris.withAppendedId(uri, id);
            // A SecurityException from notifyChange is printed and swallowed, so a completed
            // insert still returns its URI.
            try {
                if (provider.getContext() != null) {
                    provider.getContext().getContentResolver().notifyChange(uuri, null);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return uuri;
        }

        // Reached only when the insert produced no row id.
        throw new SQLException("Failed to insert row into " + uri);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = AppDatabaseHelper.getInstance(provider.getContext()).getWritableDatabase();
        int rowsDeleted;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowsDeleted = db.delete(AppDatabaseHelper.TABLE_APPS, selection, selectionArgs);
                break;
            case 2:
                // For item URIs the row id is ANDed with any caller selection: .../apps/3 with
                // "removed=1" deletes where "_id=3 and (removed=1)".
                String id = uri.getPathSegments().get(1);
                rowsDeleted = db.delete(AppDatabaseHelper.TABLE_APPS, AppDatabaseHelper.COLUMN_ID + "=" + id
                                + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        try {
            if (provider.getContext() != null) {
                provider.getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return rowsDeleted;
    }


    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = AppDatabaseHelper.getInstance(provider.getContext()).getWritableDatabase();
        int rowsUpdated;
        switch (uriMatcher.match(uri)) {
            case 1:
                rowsUpdated = db.update(AppDatabaseHelper.TABLE_APPS,
                        values,
                        selection,
                        selectionArgs);
                break;
            case 2:
                // Same shape as delete: .../apps/3 with selection "played=0" updates where "_id=3
                // and (played=0)", and the selection arguments fill only the caller's part.
                String id = uri.getPathSegments().get(1);
                rowsUpdated = db.update(AppDatabaseHelper.TABLE_APPS,
                        values,
                        AppDatabaseHelper.COLUMN_ID + "=" + id
                                + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As in delete, the notification goes out whatever the row count.
        try {
            if (provider.getContext() != null) {
                provider.getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return rowsUpdated;
    }

}
