/*
 * Immutable holder that pairs an OkHttp request with a string key and a typed callback, with a
 * toString that prints all three.
 */
package com.syvonix.lib.applet.net.request;

import okhttp3.Request;
import com.syvonix.lib.applet.interfaces.FinCallback;

public final class FinRequest<T> {

    private final String key;
    private final Request request;
    private final FinCallback<T> finCallback;

    public FinRequest(String key,
                      Request request,
                      FinCallback<T> finCallback) {
        this.key = key;
        this.request = request;
        this.finCallback = finCallback;
    }

    public final FinCallback<T> getCallback() {
        return this.finCallback;
    }

    public final String getKey() {
        return this.key;
    }

    public final Request getRequest() {
        return this.request;
    }

    @Override
    public String toString() {
        // Embeds the toString output of the request and the callback, as in FinRequest(key='k',
        // request=..., callback=...).
        return "FinRequest(key='" + this.key + "', request=" + this.request + ", callback=" + this.finCallback + ')';
    }
}
