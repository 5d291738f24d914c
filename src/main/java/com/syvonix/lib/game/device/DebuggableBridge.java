/*
 * Connects native debug features to a Java SensorCallback. The native debuggable object is created
 * on the system state change from 0 to 1 and destroyed on any change into 0, and the handle that
 * nativeCreate returns is kept for later native calls. Native code pushes FPS samples and
 * messages, which go to the current listener. When native code asks to enable debugging, the
 * listener is asked to toggle FPS and debug views on the UI thread, and the per-feature outcome
 * codes are sent back to native code.
 */
package com.syvonix.lib.game.device;

import android.util.Log;

import com.syvonix.lib.game.GameEngine.Frame;
import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.SensorCallback;
import com.syvonix.lib.game.jni.DebuggableJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

public class DebuggableBridge extends DebuggableJNI implements Frame {
    private long nativeHandle = 0;
    private long sessionId;
    private SensorCallback listener;
    final GameSystemJNI system;

    DebuggableBridge(GameSystemJNI system) {
        this.system = system;
        this.system.addStateListener(new ProgressListener() {
            @Override
            public void onComplete(int oldState, int newState) {
            }

            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0 && newState == 1) {
                    DebuggableBridge.this.nativeHandle = DebuggableBridge.this.nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    DebuggableBridge.this.sessionId = 0;
                    DebuggableBridge.this.nativeDestroy(system.getNativePtr(), DebuggableBridge.this.nativeHandle);
                }
            }

            @Override
            public void onProgressFailure(int oldState, int newState, Throwable cause) {
                Log.e("fin_debug_jni", "Debuggable onFailure:" + cause);
            }
        });
    }

    @Override
    protected void _notifyFps(float fps, int first, int second, int third, int fourth) {
        // The listener field is copied into a local first, so a concurrent setListener cannot make
        // it null between the check and the call.
        SensorCallback listener = this.listener;
        if (listener != null) {
            listener.onSensorData(fps, first, second, third, fourth);
        }
    }

    @Override
    protected void _notifyMsg(long msg) {
        // The msg value is not used. Any notification makes the listener take this bridge as its
        // frame handler, and that call is posted to the UI thread.
        final SensorCallback listener = this.listener;
        if (listener != null) {
            this.system.runOnUi(new Runnable() {
                @Override
                public void run() {
                    listener.setFrameHandler(DebuggableBridge.this);
                }
            });
        }
    }

    private boolean handleDebugView(boolean focus) {
        SensorCallback listener = this.listener;
        if (listener != null) {
            return listener.handleFocus(focus);
        }
        return false;
    }

    @Override
    protected void _updateDebugFPS(String msg) {

    }

    public void setListener(SensorCallback listener) {
        this.listener = listener;
    }

    private boolean handleFpsToggle(boolean blur) {
        SensorCallback listener = this.listener;
        if (listener != null) {
            return listener.handleBlur(blur);
        }
        return false;
    }

    /**
     * Returns {fpsCode, debugViewCode}. Each code is 0 when the request value is 0 or below, 1
     * when the value is 1 and the listener handled it, 2 when a value above 1 was handled, and 3
     * when the listener is missing or returns false. For example, fps=2 with handleBlur returning
     * true gives 2, and debugView=1 with no listener gives 3.
     */
    private int[] resolveDebugStates(int fps, int debugView) {
        int[] states = new int[2];
        states[0] = 0;
        states[1] = 0;
        if (fps > 0) {
            boolean b = fps == 1;
            boolean handled = handleFpsToggle(b);
            if (handled) {
                states[0] = b ? 1 : 2;
            } else {
                states[0] = 3;
            }
        }
        if (debugView > 0) {
            boolean b = debugView == 1;
            boolean handled = handleDebugView(b);
            if (handled) {
                states[1] = b ? 1 : 2;
            } else {
                states[1] = 3;
            }
        }
        return states;
    }

    @Override
    protected void _enableDebuggable(final boolean enableDebugView, final long sessionId, final int fps, final int debugView) {
        this.system.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Everything runs on the UI thread. The states are resolved before
                // nativeEnableDebugViewComplete so that native code receives the listener's actual
                // results.
                DebuggableBridge.this.sessionId = sessionId;
                int[] states = resolveDebugStates(fps, debugView);
                if (enableDebugView) {
                    nativeEnableDebugViewComplete(system.getNativePtr(), states);
                }
                // The FPS callback is enabled or disabled according to the request alone, even
                // when the listener did not handle the toggle.
                if (fps > 0) {
                    boolean b = (fps == 1);
                    nativeEnableFPSCallback(system.getNativePtr(), nativeHandle, b);
                }
            }
        });
    }
}
