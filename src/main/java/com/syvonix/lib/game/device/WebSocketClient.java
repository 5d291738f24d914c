package com.syvonix.lib.game.device;

import b.c0_2;
import b.f0_2;
import b.y_2;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import com.syvonix.lib.game.util.ConnectErrors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards socket events to one listener; webSocket is null until connect() runs.
 */
public class WebSocketClient {

    public interface WebSocketListener {
        void onMessage(String data);
        void onBinaryMessage(String data, String bytes);

        void onClosed(int errorCode, String msg);
        void onError(String error);
    }

    WebSocketClient.WebSocketListener listener;
    b.i_2 webSocket;

    public WebSocketClient(WebSocketClient.WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before connect() has assigned webSocket.
     */
    public void dispatchError(int code, String reason) {
        if (webSocket != null) {
            webSocket.a(code, reason);
        }
    }

    public void dispatchMessage(String msg) {
        if (webSocket != null) {
            webSocket.a(msg);
        }
    }

    /**
     * ConnectException is a SocketException subclass, so it must be tested before the
     * SocketException branch or it would never be reached.
     */
    public static ConnectErrors.ErrorInfo classifyError(final Throwable error) {
        if (error instanceof ConnectException) {
            if (error.getCause() != null && error.getCause().getMessage() != null && error.getCause().getMessage().contains("No route to host")) {
                return ConnectErrors.noRouteError;
            } else {
                return ConnectErrors.invalidIpError;
            }
        } else if (error instanceof SocketTimeoutException) {
            return ConnectErrors.timeoutError;
        } else if (error instanceof SSLException) {
            return ConnectErrors.sslError;
        } else if (error instanceof SocketException) {
            if (error.getMessage() != null && error.getMessage().contains("Connection reset")) {
                return ConnectErrors.serverClosedError;
            } else {
                return ConnectErrors.abnormalCloseError;
            }
        } else {
            return ConnectErrors.abnormalCloseError;
        }
    }

    /**
     * header and handshake must not be null; empty ones add nothing to the request.
     */
    public void connect(String url, HashMap header, ArrayList handshake, long timeOut
            , boolean enableCookie, boolean followRedirect, boolean allowStringAsBinary) {
        // The three durations default to 100 seconds each.
        c0_2.b_2 builder = new c0_2.b_2()
                .i(100L, TimeUnit.SECONDS)
                .h(100L, TimeUnit.SECONDS)
                .g(100L, TimeUnit.SECONDS)
                .f()
                .F();

        // A positive timeOut, in milliseconds, replaces all three defaults; zero or negative keeps
        // 100 seconds.
        if (timeOut > 0L) {
            builder.g(timeOut, TimeUnit.MILLISECONDS);
            builder.h(timeOut, TimeUnit.MILLISECONDS);
            builder.i(timeOut, TimeUnit.MILLISECONDS);
        }
        c0_2 client = builder.f();


        f0_2.a_2 request = new f0_2.a_2().i(url);
        if (!header.isEmpty()) {
            request.a(y_2.b(header));
        }
        if (!handshake.isEmpty()) {
            // Several protocols are joined into one header value separated by ", ".
            request.g("Sec-WebSocket-Protocol", String.join(", ", handshake));
        }

        webSocket = client.m(request.h(), new b.k_2() {
            @Override
            public void a(b.i_2 webSocket, r.f_2 bytes) {
                // Byte and text messages both reach the listener through onMessage.
                listener.onMessage(bytes.l());
            }

            @Override
            public void a(b.i_2 webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void b(b.i_2 webSocket, int code, String reason) {
            }

            @Override
            public void a(b.i_2 webSocket, Throwable t, b.a_2 response) {
                ConnectErrors.ErrorInfo error = classifyError(t);
                // Error code 1004 is reported through onError; every other classified error closes
                // through onClosed.
                if (error.code != 1004) {
                    listener.onClosed(error.code, error.message);
                } else {
                    listener.onError(error.message);
                }
            }

            @Override
            public void a(b.i_2 webSocket, b.a_2 response) {
                // pass the handshake response headers on as JSON
                y_2 headers = response.u();
                JSONObject headerParam = new JSONObject();
                for (int index = 0; index < headers.g(); index++) {
                    try {
                        // A header that cannot be added to the JSON is skipped.
                        headerParam.put(headers.c(index), headers.h(index));
                    } catch (JSONException e) {
                    }
                }
                listener.onBinaryMessage(headerParam.toString(), "");
            }
            @Override
            public void a(b.i_2 webSocket, int code, String reason) {
                listener.onClosed(code, reason);
            }
        });
    }
}
