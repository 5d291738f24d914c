/*
 * Bridge through which native code asks a subclass for a system information string chosen by an
 * integer key.
 */
package com.syvonix.lib.game.jni;

public abstract class SystemInfoJNI {

    protected native void nativeCreate(long jsBridgePtr);
    protected native void nativeDestroy(long jsBridgePtr);

    @InvokeByNative
    protected abstract String _getSystemInfo(int key);

    static {
        NativeInit();
    }

    static native void NativeInit();
}
