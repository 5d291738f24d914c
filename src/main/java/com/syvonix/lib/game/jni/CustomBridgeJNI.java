/*
 * Lets native code call custom bridges by numeric id, either synchronously, with the subclass
 * returning a Bundle, or asynchronously. Asynchronous completion is reported to native code
 * through NativeOnCallCustomBridgeComplete, with a cancel flag, a result Bundle and a method name.
 */
package com.syvonix.lib.game.jni;

import android.os.Bundle;

import org.json.JSONException;

public abstract class CustomBridgeJNI {

  static {
    NativeInit();
  }

  /**
   * Both call methods may throw InterruptedException and JSONException back to native code.
   */
  @InvokeByNative
  protected abstract Bundle _callCustomBridgeSync(int aBridgeId, Object aData)
      throws InterruptedException, JSONException;

  @InvokeByNative
  protected abstract void _callCustomBridge(int aBridgeId, Object aData)
      throws InterruptedException, JSONException;

  @InvokeByNative
  protected abstract void _onRunBridgeComplete(Object aData, boolean isSuccess, String result,
      Bundle aResultBundle, String method);


  protected native void NativeOnCallCustomBridgeComplete(
      long devicePtr,
      int aMethodDeclId,
      boolean bCancel,
      Bundle aResultBundle,
      String method
  );

  protected native void nativeCreate(long devicePtr);

  protected native void nativeDestroy(long devicePtr);

  private static native void NativeInit();
}
