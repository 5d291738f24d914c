/*
 * Connects native custom-bridge calls to a BundleHandler supplied by the host. An async call gets
 * a BridgeCallbackImpl that collects typed arguments into a Bundle and completes the native call
 * through flush() on success or write() on failure. With no handler the call fails with
 * "unsupported". A sync call returns the handler's Bundle directly. _onRunBridgeComplete passes
 * results of game-side bridge runs to a DataCallback given as Object. The native counterpart is
 * created on the state change from 0 to 1 and destroyed on a change to 0.
 */
package com.syvonix.lib.game.device;

import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.CustomBridgeJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

import org.json.JSONException;

public class CustomBridgeImpl extends CustomBridgeJNI {
    private final GameSystemJNI gameSystem;
    private GameEngine.BundleHandler bridgeHandler;

    public CustomBridgeImpl(GameSystemJNI gs) {
        gameSystem = gs;

        gs.addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0
                        && newState == 1) {
                    nativeCreate(gameSystem.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(gameSystem.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int newState, Throwable error) {
                Log.e("fin_custom_bridge_java", "CustomBridge onFailure" + error);
            }

            @Override
            public void onComplete(int oldState, int newState) {

            }
        });
    }

    public void setBridgeHandler(GameEngine.BundleHandler handler) {
        bridgeHandler = handler;
    }

    @Override
    protected void _callCustomBridge(int callId, Object arguments) throws InterruptedException, JSONException {
        BridgeCallbackImpl callback = new BridgeCallbackImpl(callId);
        if (bridgeHandler != null) {
            bridgeHandler.handleAsync(callback, (Bundle) arguments);
        } else {
            // With no handler the call completes at once as a failure with "unsupported" and empty
            // arguments.
            callback.write("unsupported");
        }
    }
    @Override
    protected Bundle _callCustomBridgeSync(int callId, Object arguments) throws InterruptedException, JSONException {
        // Requires setBridgeHandler() first; unlike the async path there is no fallback when
        // bridgeHandler is null.
        return bridgeHandler.handle((Bundle) arguments);
    }

    @Override
    protected void _onRunBridgeComplete(Object callback ,boolean success,String typeName,Bundle arguments,String errMsg) {
        Log.v("fin_custom_bridge_java", "Enter _onRunBridgeComplete");

        // The callback object is expected to be the DataCallback passed in when the run was
        // started. A null callback only logs and returns.
        GameEngine.DataCallback gameRunBridgeListener = (GameEngine.DataCallback) callback;
        if (gameRunBridgeListener == null) {
            Log.v("fin_custom_bridge_java", "can set GameRunBridgeListener with custom_bridge");
            return;
        }
        if (success) {
            gameRunBridgeListener.onData(typeName, arguments);
        } else {
            gameRunBridgeListener.onFailure(new Throwable(errMsg));
        }
    }

    /**
     * One instance per async call. callId links the completion back to the pending native call,
     * and every write method appends to the same Bundle.
     */
    private class BridgeCallbackImpl implements GameEngine.DataWriter {
        private final int callId;
        private final Bundle arguments = new Bundle();

        BridgeCallbackImpl(int callId) {
            this.callId = callId;
        }

        @Override
        public void writeBytes(byte[] bytes) {
            // Each write appends one argument at index argc: the value under key "<n>", its type
            // under "type<n>", and argc goes up by one. For example, writeLine("a") then
            // writeLong(5) gives "0"="a", "type0"="string", "1"=5, "type1"="long", "argc"=2.
            int argc = arguments.getInt("argc", 0);
            arguments.putByteArray("" + argc, bytes);
            arguments.putString("type" + argc, "Int8Array");
            arguments.putInt("argc", argc + 1);
        }

        @Override
        public void writeLong(long l) {
            int argc = arguments.getInt("argc", 0);
            arguments.putLong("" + argc, l);
            arguments.putString("type" + argc, "long");
            arguments.putInt("argc", argc + 1);
        }

        @Override
        public void writeLine(String s) {
            int argc = arguments.getInt("argc", 0);
            arguments.putString("" + argc, s);
            arguments.putString("type" + argc, "string");
            arguments.putInt("argc", argc + 1);
        }

        @Override
        public void write(String errorMsg) {
            // Completes the call as a failure, passing errorMsg and any arguments written so far.
            NativeOnCallCustomBridgeComplete(gameSystem.getNativePtr(), callId, false, arguments, errorMsg);
        }

        @Override
        public void flush() {
            // Completes the call as a success with the collected arguments and a null error
            // message.
            NativeOnCallCustomBridgeComplete(gameSystem.getNativePtr(), callId, true, arguments, null);
        }
    }
}
