/*
 * Wraps an OkHttp WebSocket and forwards its events to one WebSocketListener. connect builds the
 * client and request and stores the socket, and dispatchMessage and dispatchError act on that
 * socket and do nothing before connect. Text and binary frames both reach onMessage as strings,
 * opening reports the response headers as JSON, and failures are mapped through classifyError.
 */
package com.syvonix.lib.game.device;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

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

public class WebSocketClient {

    public interface WebSocketListener {
        void onMessage(String data);
        void onBinaryMessage(String data, String bytes);

        void onClosed(int errorCode, String msg);
        void onError(String error);
    }

    WebSocketClient.WebSocketListener listener;
    /**
     * Null until connect is called, and replaced by each later connect.
     */
    WebSocket webSocket;

    public WebSocketClient(WebSocketClient.WebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the connection with the given code and reason instead of sending anything.
     */
    public void dispatchError(int code, String reason) {
        if (webSocket != null) {
            webSocket.close(code, reason);
        }
    }

    public void dispatchMessage(String msg) {
        if (webSocket != null) {
            webSocket.send(msg);
        }
    }

    /**
     * ConnectException extends SocketException, so it must be tested first or it would fall into
     * the SocketException branch.
     */
    public static ConnectErrors.ErrorInfo classifyError(final Throwable error) {
        if (error instanceof ConnectException) {
            // Only a cause whose message contains "No route to host" maps to noRouteError; any
            // other connect failure maps to invalidIpError.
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
            // A "Connection reset" message maps to serverClosedError; other socket errors and all
            // unlisted exception types map to abnormalCloseError.
            if (error.getMessage() != null && error.getMessage().contains("Connection reset")) {
                return ConnectErrors.serverClosedError;
            } else {
                return ConnectErrors.abnormalCloseError;
            }
        } else {
            return ConnectErrors.abnormalCloseError;
        }
    }

    public void connect(String url, HashMap header, ArrayList handshake, long timeOut
            , boolean enableCookie, boolean followRedirect, boolean allowStringAsBinary) {
        // All three timeouts default to 100 seconds; a positive timeOut replaces them in
        // milliseconds, e.g. 5000 gives 5 s, while zero or negative keeps the defaults.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .writeTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .connectTimeout(100L, TimeUnit.SECONDS)
                .build()
                .newBuilder();

        if (timeOut > 0L) {
            builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeOut, TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeOut, TimeUnit.MILLISECONDS);
        }
        OkHttpClient client = builder.build();


        Request.Builder request = new Request.Builder().url(url);
        // An empty map sends no custom headers; otherwise the map replaces the request's headers
        // in one call.
        if (!header.isEmpty()) {
            request.headers(Headers.of(header));
        }
        if (!handshake.isEmpty()) {
            // Subprotocols are joined into one header value, e.g. ["a", "b"] becomes "a, b".
            request.header("Sec-WebSocket-Protocol", String.join(", ", handshake));
        }

        webSocket = client.newWebSocket(request.build(), new okhttp3.WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and delivered through the same callback as
                // text frames.
                listener.onMessage(bytes.utf8());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with 1000, the normal-closure code of RFC 6455; the
                // listener hears about it later in onClosed.
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                ConnectErrors.ErrorInfo error = classifyError(t);
                // Error code 1004 is routed to onError, and every other code to onClosed.
                if (error.code != 1004) {
                    listener.onClosed(error.code, error.message);
                } else {
                    listener.onError(error.message);
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // pass the handshake response headers on as JSON
                Headers headers = response.headers();
                JSONObject headerParam = new JSONObject();
                for (int index = 0; index < headers.size(); index++) {
                    try {
                        headerParam.put(headers.name(index), headers.value(index));
                    } catch (JSONException e) {
                    }
                }
                // Header pairs go out through onBinaryMessage with an empty second argument; a
                // header that fails to serialize is skipped, and a repeated name keeps its last
                // value.
                listener.onBinaryMessage(headerParam.toString(), "");
            }
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                listener.onClosed(code, reason);
            }
        });
    }
}
