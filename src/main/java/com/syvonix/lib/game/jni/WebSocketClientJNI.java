/*
 * Connects native WebSocket requests to a Java WebSocketClient. Native code calls connect, close
 * and send, and each of them performs its socket call on the activity's UI thread. Client events
 * come back through a static listener bridge, which forwards them to static native methods along
 * with the owner's nativePtr. Because of this, native code tells instances apart by that pointer
 * rather than by object identity.
 */
package com.syvonix.lib.game.jni;

import com.syvonix.lib.game.device.WebSocketClient;

import java.util.ArrayList;
import java.util.HashMap;

@InvokeByNative
public final class WebSocketClientJNI {

    private long nativePtr;
    private GameSystemJNI system;

    private WebSocketClient socket;

    private static native void nativeOnWebSocketClose(long nativePtr, int code, String reason);
    private static native void nativeOnWebSocketMessage(long nativePtr, String data);
    private static native void nativeOnWebSocketOpen(long nativePtr, String data, String data2);
    private static native void nativeOnWebSocketError(long nativePtr, String errMsg);

    @InvokeByNative
    void connect(final String url, final HashMap headers, final ArrayList protocols, final long timeoutInterval, final boolean pingMessage, final boolean useSSL, final boolean pingTimes) {
        // Each connect builds a new listener and client and replaces the previous socket
        // reference. The client is created on the calling thread, and only the connect call is
        // moved to the UI thread.
        SocketListenerBridge listener = new SocketListenerBridge(this);
        socket = new WebSocketClient(listener);
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socket.connect(url, headers, protocols, timeoutInterval, pingMessage, useSSL, pingTimes);
            }
        });
    }

    @InvokeByNative
    void close(final int code, final String reason) {
        // As with connect, the socket call runs on the UI thread rather than on the native
        // caller's thread.
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socket.dispatchError(code, reason);
            }
        });
    }

    @InvokeByNative
    void send(final String frame) {
        system.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                socket.dispatchMessage(frame);
            }
        });
    }

    /**
     * This method is static and takes the pointer explicitly, so the listener bridge can report
     * errors through it.
     */
    static void reportError(long nativePtr, String errorMsg) {
        nativeOnWebSocketError(nativePtr, errorMsg);
    }

    /**
     * The bridge holds its owner rather than a copied pointer, so each callback reads the owner's
     * nativePtr at the moment the event arrives.
     */
    private static class SocketListenerBridge implements WebSocketClient.WebSocketListener {

        private final WebSocketClientJNI owner;

        SocketListenerBridge(WebSocketClientJNI owner) {
            this.owner = owner;
        }

        @Override
        public void onClosed(int code, String reason) {
            nativeOnWebSocketClose(owner.nativePtr, code, reason);
        }

        @Override
        public void onMessage(String message) {
            nativeOnWebSocketMessage(owner.nativePtr, message);
        }

        @Override
        public void onBinaryMessage(String data, String data2) {
            nativeOnWebSocketOpen(owner.nativePtr, data, data2);
        }

        @Override
        public void onError(String errorMsg) {
            reportError(owner.nativePtr, errorMsg);
        }
    }

    static {
        NativeInit();
    }

    private static native void NativeInit();
}
