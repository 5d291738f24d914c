package com.syvonix.lib.applet.net.request;

import com.syvonix.lib.applet.f.c.a0_2;
import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * Holds a key, a request and its callback together; the fields never change after construction.
 */
public final class FinRequest<T> {

    private final String key;
    private final a0_2 request;
    private final FinCallback<T> finCallback;

    public FinRequest(String key,
                      a0_2 request,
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

    public final a0_2 getRequest() {
        return this.request;
    }

    @Override
    public String toString() {
        // Builds the text from the toString of the request and the callback.
        return "FinRequest(key='" + this.key + "', request=" + this.request + ", callback=" + this.finCallback + ')';
    }
}
