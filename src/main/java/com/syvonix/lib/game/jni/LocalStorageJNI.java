/*
 * Backs native key-value storage with a SQLite database and keeps a running byte total against a
 * limit. The native-called methods delegate to LocalStorageModule and adjust currentSize from its
 * results, and open must run first to set the limit and the database. The constructor creates the
 * native peer when the owner goes from unavailable to waiting. It closes the database and destroys
 * the peer whenever the owner returns to unavailable.
 */
package com.syvonix.lib.game.jni;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.device.LocalStorageModule;

public class LocalStorageJNI {

    static { NativeInit(); }

    private native static void NativeInit();

    private native void nativeCreate(long o);
    private native void nativeDestroy(long o);

    /**
     * Defaults to 10 MB, 10,485,760 bytes, until open replaces it.
     */
    private long limitSize = 10 * 1024 * 1024;
    private long currentSize = 0;
    private SQLiteDatabase database;

    @InvokeByNative
    private boolean _setItem(String key, String value) {
        final long result = LocalStorageModule.setItem(database, limitSize, currentSize, key, value);
        // A non-negative result becomes the new total size; a negative one means the write failed,
        // and the total is kept.
        if (result >= 0) {
            currentSize = result;
            return true;
        }
        return false;
    }

    @InvokeByNative
    private int _getLength() {
        return LocalStorageModule.getLength(database);
    }

    @InvokeByNative
    private String _getKey(int index) {
        return LocalStorageModule.getKeyAt(database, index);
    }

    @InvokeByNative
    private String _getItem(String key) {
        return LocalStorageModule.getItem(database, key);
    }

    @InvokeByNative
    private boolean _removeItem(String key) {
        final long result = LocalStorageModule.removeItem(database, key);
        if (result >= 0) {
            // The result is treated as the bytes freed and subtracted from the total.
            currentSize -= result;
            return true;
        }
        return false;
    }

    @InvokeByNative
    private boolean _clear() {
        if (LocalStorageModule.clear(database)) {
            currentSize = 0;
            return true;
        }
        return false;
    }

    @InvokeByNative
    private long _getLimitSize() {
        return limitSize;
    }

    @InvokeByNative
    private long _getCurrentSize() {
        return currentSize;
    }

    public LocalStorageJNI(GameSystemJNI owner) {
        owner.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgressFailure(int oldState, int newState, Throwable throwable) {}
            @Override
            public void onProgress(int oldState, int newState) {
                // 0: unavailable, 1: waiting
                if (oldState == 0 && newState == 1) {
                    LocalStorageJNI.this.nativeCreate(owner.getNativePtr());
                } else if (newState == 0) {
                    LocalStorageJNI.this.closeDatabase();
                    LocalStorageJNI.this.nativeDestroy(owner.getNativePtr());
                }
            }
            @Override
            public void onComplete(int oldState, int newState) {
            }
        });
    }

    public void open(Activity activity, String name, int size) {
        // Size is in megabytes: 5 gives 5,242,880 bytes, and the long cast keeps large sizes from
        // overflowing int.
        limitSize = ((long)size) * 1024 * 1024;
        database = new LocalStorageModule.DbOpenHelper(activity, name).getWritableDatabase();
        // Starts the running total from the data the database already holds.
        currentSize = LocalStorageModule.getCurrentSize(database);
    }

    private void closeDatabase() {
        Log.v("fin_local_storage_jni", "Enter void LocalStorageJNI.destroy()");
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
