/*
 * Handler that ignores every event: invokeSync always returns null and invokeAsync does nothing,
 * so the callback given to it is never called.
 */
package com.syvonix.lib.applet.interfaces.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.interfaces.ICallback;

public class NullInvokeHandler implements InvokeHandler {
    @Nullable
    @Override
    public String invokeSync(@NonNull String event, @Nullable String param) {
        return null;
    }

    @Override
    public void invokeAsync(@NonNull String event, @Nullable String param, @Nullable ICallback callback) {
    }
}
