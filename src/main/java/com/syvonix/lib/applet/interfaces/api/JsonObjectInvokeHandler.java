/*
 * Parses the invoke parameter as an org.json JSONObject. Malformed text raises JSONException,
 * which the generic rethrow helper passes on unchanged, so parse need not declare the checked
 * exception.
 */
package com.syvonix.lib.applet.interfaces.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public abstract class JsonObjectInvokeHandler extends BaseInvokeHandler<JSONObject> {

    @Override
    public @NonNull JSONObject parse(@NonNull String param) {
        try {
            return new JSONObject(param);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
