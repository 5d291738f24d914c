/*
 * Abstract bridge for authorization requests: native calls _onJniAuthorize with a scope and app
 * id, and the result returns through nativeOnAuthorize.
 */
package com.syvonix.lib.game.jni;

abstract public class PermissionJNI {

    static { NativeInit(); }
    private native static void NativeInit();

    protected native void nativeOnAuthorize(long nativePtr, String ret);
    protected native void nativeDestroy(long nativePtr);
    protected native void nativeCreate(long nativePtr);

    @InvokeByNative
    protected abstract void _onJniAuthorize(String scope, String app_id);
}
