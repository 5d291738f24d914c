/*
 * Parses the invoke parameter string into an instance of the class passed to the constructor,
 * using the shared Gson instance from CommonKt.
 */
package com.syvonix.lib.applet.interfaces.api;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.modules.common.CommonKt;

public abstract class GsonInvokeHandler<T> extends BaseInvokeHandler<T> {

    private final Class<T> clazz;

    public GsonInvokeHandler(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public @NonNull T parse(@NonNull String param) {
        return CommonKt.getGSon().fromJson(param, clazz);
    }

}
