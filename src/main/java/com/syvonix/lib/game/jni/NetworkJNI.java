/*
 * Abstract bridge for network status. Being a BroadcastReceiver, the subclass can register itself
 * when native code asks and report changes and type queries through the two native callbacks.
 */
package com.syvonix.lib.game.jni;

import android.content.BroadcastReceiver;

abstract public class NetworkJNI  extends BroadcastReceiver {

    static { NativeInit(); }
    private native static void NativeInit();

    protected native void nativeNetworkStatusChange(long nativePtr, String type);
    protected native void nativeNetworkOnGetType(long nativePtr, String type);

    protected native void nativeDestroy(long nativePtr);
    protected native void nativeCreate(long nativePtr);

    @InvokeByNative
    protected abstract void _registerNetworkStatusReceiver();

    @InvokeByNative
    protected abstract void _unregisterNetworkStatusReceiver();

    @InvokeByNative
    protected abstract void _getNetworkType();
}
