/*
 * Lets native code run custom commands by method id, either synchronously for a Bundle or a byte
 * array, or asynchronously with completion reported through NativeOnCallCustomCommandComplete.
 * NativeOnRunScript goes the other way, handing a script and an argument object to native code and
 * returning its string result.
 */
package com.syvonix.lib.game.jni;

import android.os.Bundle;

public abstract class CustomScriptJNI {
  static {
    NativeInit();
  }

  @InvokeByNative
  protected abstract Bundle _callCustomCommandSync(int aMethodDeclId, Object aData);

  @InvokeByNative
  protected abstract void _callCustomCommand(int aMethodDeclId, Object aData);

  @InvokeByNative
  protected abstract byte[] _callCustomBufferSync(Object aData);

  @InvokeByNative
  protected abstract void _onRunScriptComplete(Object aData, boolean isSuccess, String result,
      Bundle aResultBundle, String method);

  protected native void NativeOnCallCustomCommandComplete(
      long devicePtr,
      int aMethodDeclId,
      boolean bCancel,
      Bundle aResultBundle,
      String method
  );

  protected native String NativeOnRunScript(long devicePtr, String script, Object aArgsBundle);

  protected native void nativeCreate(long devicePtr);

  protected native void nativeDestroy(long devicePtr);

  private static native void NativeInit();
}
