/*
 * Declares the accelerometer contract between native code and Java: native code calls the abstract
 * underscore methods a subclass implements, and the subclass answers through the native methods,
 * each taking a device pointer.
 */
package com.syvonix.lib.game.jni;

public abstract class AccelerometerJNI {

  static {
    NativeInit();
  }

  @InvokeByNative
  protected abstract void _startAccelerometer(int interval, int devicePtr);

  @InvokeByNative
  protected abstract void _accelerometerChangeEnable(boolean enable);

  @InvokeByNative
  protected abstract void _stopAccelerometer();

  protected native void nativeStartAccelerometerCallComplete(
      long devicePtr,
      boolean b
  );

  protected native void nativeStopAccelerometerCallComplete(
      long devicePtr,
      boolean b
  );

  /**
   * Readings are passed in z, y, x order.
   */
  protected native void nativeAccelerometerChange(
      long devicePtr,
      float cz,
      float cy,
      float cx
  );

  protected native void nativeCreate(long devicePtr);

  protected native void nativeDestroy(long devicePtr);

  private static native void NativeInit();

}
