/*
 * Android content provider that does no work itself. Each of its six callbacks passes its
 * arguments unchanged to one AppContentHandler and returns that handler's result. The value
 * onCreate returns, which Android reads as whether the provider loaded, comes from
 * delegate.initialize().
 */
package com.syvonix.lib.game;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.syvonix.lib.game.gamedata.AppContentHandler;

/**
 * content provider的封装，所有调用都转发给AppContentHandler
 */
public class FinProvider extends ContentProvider {
    /**
     * Built during object construction with a reference to this provider, so it already exists
     * when the system calls onCreate; each provider instance gets its own handler.
     */
    private final AppContentHandler delegate = new AppContentHandler(this);

    @Override
    public boolean onCreate() {
        return delegate.initialize();
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return delegate.delete(uri, where, args);
    }

    @Override
    public String getType(Uri uri) {
        return delegate.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return delegate.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return delegate.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return delegate.update(uri, values, where, args);
    }
}
