/*
 * Compass bridge: native code starts, stops or toggles updates through abstract methods a subclass
 * implements. The subclass reports start and stop outcomes, and each reading as a float direction
 * with an accuracy string, through native methods that take a device pointer.
 */
package com.syvonix.lib.game.jni;

public abstract class CompassJNI {
    static {
        NativeInit();
    }
    @InvokeByNative
    protected abstract void _startCompass();

    @InvokeByNative
    protected abstract void _compassChangeEnable(boolean enable);

    @InvokeByNative
    protected abstract void _stopCompass();

    protected native void nativeStartCompassCallComplete(long devicePtr, boolean b);

    protected native void nativeStopCompassCallComplete(long devicePtr, boolean b);

    protected native void nativeCompassChange(
            long devicePtr,
            float direction,
            String accuracy
    );

    protected native void nativeCreate(long devicePtr);

    protected native void nativeDestroy(long devicePtr);

    private static native void NativeInit();
}
