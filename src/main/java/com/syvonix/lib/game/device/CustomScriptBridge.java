/*
 * Connects native custom-command and script calls to Java code. It creates the native side when
 * the game system's state goes from 0 to 1 and destroys it whenever the state becomes 0.
 * Custom-command requests arriving from native code go to the optional commandHandler codec; when
 * there is none, they fail or yield null. runScript starts a script on the UI thread, and its
 * result returns through _onRunScriptComplete to the caller's DataCallback.
 */
package com.syvonix.lib.game.device;

import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.GameEngine.BundleCodec;
import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.Token;
import com.syvonix.lib.game.jni.CustomScriptJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

public class CustomScriptBridge extends CustomScriptJNI {
    private BundleCodec commandHandler;
    private final GameSystemJNI system;

    public CustomScriptBridge(GameSystemJNI system) {
        Log.v("fin_custom_script_java","CustomCommandJNI constructor");
        this.system = system;
        // Creation happens only on the exact 0 to 1 transition, so a change such as 2 to 1 creates
        // nothing. Any change into 0 destroys, whatever the previous state was.
        this.system.addStateListener(new ProgressListener() {
            @Override
            public void onComplete(int oldState, int newStatus) {

            }

            @Override
            public void onProgress(int oldState, int newStatus) {
                if (oldState == 0 &&  newStatus == 1) {
                    // 变为已创建
                    nativeCreate(system.getNativePtr());
                } else if (newStatus == 0) {
                    // 变为未创建
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int newStatus, Throwable cause) {
                Log.e("fin_custom_script_java","CustomCommand onFailure" + cause);
            }
        });
    }

    /**
     * Carries the native request id so the asynchronous answer can be matched to its request. fail
     * reports success=false with an empty result Bundle and the given error text.
     */
    private class CustomCommandResponder implements Token {
        private final int requestId;
        private final Bundle result = new Bundle();

        CustomCommandResponder(int requestId) {
            this.requestId = requestId;
        }

        public void fail(String error) {
            NativeOnCallCustomCommandComplete(system.getNativePtr(), requestId,
                    false, result, error);
        }
    }

    @Override
    protected byte[] _callCustomBufferSync(Object request) {
        Log.v("fin_custom_script_java","call _callCustomBufferSync");
        // With no handler, native code receives a null buffer rather than an error.
        return commandHandler == null ? null : commandHandler.encode((Bundle) request);
    }

    @Override
    protected void _callCustomCommand(int requestId, Object request) {
        Log.v("fin_custom_script_java","call _callCustomCommand");
        final CustomCommandResponder token = new CustomCommandResponder(requestId);
        // The async path must always answer native code, so a missing handler still completes the
        // request, as a failure with "unsupported".
        if (commandHandler == null) {
            token.fail("unsupported");
        } else {
            commandHandler.encodeTo(token, (Bundle) request);
        }
    }

    @Override
    protected Bundle _callCustomCommandSync(int requestId, Object request) {
        Log.v("fin_custom_script_java","call _callCustomCommandSync");
        // The sync path routes the request through commandHandler.decode and returns null when no
        // handler exists.
        return commandHandler == null ? null : commandHandler.decode((Bundle) request);
    }

    @Override
    protected void _onRunScriptComplete(Object callback, boolean success, String data, Bundle dataBuffer, String error) {
        Log.v("fin_custom_script_java","Enter _onRunScriptComplete");
        // The callback arrives as a plain Object and is cast back to DataCallback, the type
        // runScript passes to NativeOnRunScript. A null callback ends the call without reporting
        // anything.
        GameEngine.DataCallback dataCallback = (GameEngine.DataCallback) callback;
        if (dataCallback == null) {
            Log.v("fin_custom_script_java","can set GameRunScriptListener with custom_command");
            return;
        }
        // Null data and buffer are replaced with empty values so onData never receives null.
        if (data == null) data = "";
        if (dataBuffer == null) dataBuffer = new Bundle();

        if (success) {
            dataCallback.onData(data, dataBuffer);
        } else {
            dataCallback.onFailure(new Throwable(error));
        }
    }

    public void runScript(final long handle, final String script, final GameEngine.DataCallback callback) {
        Log.v("fin_custom_script_java","RunScript");
        // NativeOnRunScript runs on the activity's UI thread. A non-null return value is an
        // immediate error and is reported at once; otherwise the result comes later through
        // _onRunScriptComplete.
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String error = NativeOnRunScript(handle, script, callback);
                if (error != null) {
                    callback.onFailure(new Throwable(error));
                }
            }
        });
    }
}
