/*
 * Adapts the string-based InvokeHandler contract to typed parameters. The two final string
 * overloads replace a null parameter with "{}" and pass the text to parse. They then forward the
 * parsed object to the typed invokeSync or invokeAsync, which subclasses override. By default the
 * typed invokeSync returns null and the typed invokeAsync throws NotImplementedError.
 */
package com.syvonix.lib.applet.interfaces.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.NotImplementedError;

import org.json.JSONException;

public abstract class BaseInvokeHandler<T> implements InvokeHandler {

    @Nullable
    public String invokeSync(@NonNull String event, @NonNull T param) throws JSONException {
        return null;
    }

    /**
     * A subclass whose typed invokeSync returns null must override this method, or every such
     * event ends in NotImplementedError.
     */
    public void invokeAsync(@NonNull String event, T param, ICallback callback) {
        // if returns null from invokeSync, then this method should be supported
        throw new NotImplementedError("An operation is not implemented: onInvokeAsync NOT implemented, "
                + "You can see this error when onInvokeSync returned null for " + event + " event");
    }

    @NonNull
    public abstract T parse(@NonNull String param);

    @Override
    public final void invokeAsync(@NonNull String event, @NonNull String param, @Nullable ICallback callback) {
        // Because of the "{}" substitute, parse never sees null; a subclass must accept "{}" as
        // the empty case.
        invokeAsync(event, parse(param == null ? "{}" : param), callback);
    }

    @Override
    public final String invokeSync(@NonNull String event, @Nullable String param) throws JSONException {
        return invokeSync(event, parse(param == null ? "{}" : param));
    }

}
