/*
 * Abstract bridge letting native code read the device orientation and toggle change reports,
 * delivered through nativeOnDeviceOrientationChange.
 */
package com.syvonix.lib.game.jni;

abstract public class OrientationJNI {

    static { NativeInit(); }
    native static void NativeInit();

    protected native void nativeOnDeviceOrientationChange(long nativePtr, int orientation);
    protected native void nativeDestroy(long nativePtr);
    protected native void nativeCreate(long nativePtr);

    @InvokeByNative protected abstract int _getDeviceOrientation();
    @InvokeByNative protected abstract void _setDeviceOrientationReceiver(boolean enable);

}
