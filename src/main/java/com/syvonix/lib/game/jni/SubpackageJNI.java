/*
 * Bridge for loading subpackages. Native code asks a subclass to load a domain and name pair
 * through _loadSubpackage, and the subclass reports the result through the native success or
 * failure method.
 */
package com.syvonix.lib.game.jni;

public abstract class SubpackageJNI {

    protected native void nativeCreate(long jsBridgePtr);
    protected native void nativeDestroy(long jsBridgePtr);
    protected native void nativeOnLoadSubpackageFailure(long jsBridgePtr, String domain, String name);
    protected native void nativeOnLoadSubpackageSuccess(long jsBridgePtr, String domain, String name);

    @InvokeByNative
    protected abstract void _loadSubpackage(String domain, String name);

    static {
        NativeInit();
    }

    static native void NativeInit();
}
