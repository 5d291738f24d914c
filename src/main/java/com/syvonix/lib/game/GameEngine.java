/*
 * Contract for a game engine. A client wires in one callback per concern through the set methods,
 * feeds content with load or loadWithCallback, pushes named events with sendEvent, gets the
 * engine's View through getView, and releases it with destroy. The nested interfaces are those
 * callback types plus Payload, Frame and Token, which declare no methods, so code here can only
 * pass them along. GameLoader.LoadCallback is where a GameEngine reaches client code.
 */
package com.syvonix.lib.game;

import android.os.Bundle;
import android.view.View;

import org.json.JSONException;

public interface GameEngine {
    interface Payload {
    }

    interface Listener {
        void onSuccess(Payload payload, String intent);

        void onFailure(Payload payload, String intent);
    }

    interface BundleCodec {
        byte[] encode(Bundle bundle);
        Bundle decode(Bundle bundle);
        void encodeTo(Token token, Bundle bundle);
    }

    interface FrameCallback {
        void onFrame(long frameTimeNanos);
    }

    interface Frame {
    }

    interface DoneCallback {
        void onDone();

        void onDoneWith(String command);
    }

    interface RegisterCallback {
        void onRegister(DoneCallback done, String command);
    }

    interface ErrorCallback {
        void onError(String stack);
    }

    interface MessageCallback {
        void onMessage(String type, String data);
    }

    interface Token {
    }

    /**
     * handle returns its answer as a Bundle. handleAsync returns nothing and writes its output
     * through the given DataWriter. Both may throw InterruptedException or JSONException, so
     * callers must handle both.
     */
    interface BundleHandler {
        Bundle handle(Bundle bundle) throws InterruptedException, JSONException;

        void handleAsync(DataWriter dataWriter, Bundle bundle) throws InterruptedException, JSONException;
    }

    interface RequestCallback {
        void onRequest(ResultCallback result, String u, String id, String json);
    }

    interface ResponseCallback {
        void onResponse(ResultCallback result, String u, String id, String s, int code, boolean flag);
    }

    interface ResultCallback {
        void onResult(String u, boolean flag);
    }

    /**
     * The device bridges register this through GameSystemJNI.addStateListener and switch on state.
     * State 0 releases sensors and receivers, state 1 with phase 0 sets up, and state 2 with phase
     * 1 re-registers the accelerometer.
     */
    interface ProgressListener {
        void onProgress(int phase, int state);

        void onProgressFailure(int phase, int state, Throwable error);

        void onComplete(int phase, int state);
    }

    interface TouchCallback {
        boolean onTouch(float value, Bundle bundle);

        boolean onToggle(boolean enabled, Bundle bundle);
    }

    interface DataCallback {
        void onData(String data, Bundle bundle);

        void onFailure(Throwable error);
    }

    interface SensorCallback {
        boolean handleFocus(boolean focused);

        boolean handleBlur(boolean blurred);

        void setFrameHandler(Frame frame);

        void onSensorData(float value, int first, int second, int third, int fourth);
    }

    interface DataWriter {
        void write(String text);

        void writeLine(String line);

        void writeLong(long value);

        void writeBytes(byte[] bytes);

        void flush();
    }

    void setSensorListener(SensorCallback callback);

    void setFrameListener(FrameCallback callback);

    void setErrorListener(ErrorCallback callback);

    void setRegisterListener(RegisterCallback callback);

    void setMessageListener(MessageCallback callback);

    void setRequestListener(RequestCallback callback);

    void setResponseListener(ResponseCallback callback);

    void setTouchListener(TouchCallback callback);

    void setProgressListener(ProgressListener listener);

    void setBundleHandler(BundleHandler handler);

    void load(String source);

    /**
     * Like load, but the outcome comes back through DataCallback: onData with a string and bundle
     * on success, onFailure with the error otherwise.
     */
    void loadWithCallback(String source, DataCallback callback);

    boolean sendEvent(String name, Bundle data);

    View getView();

    void destroy();

    void start3();

    void play();
}
