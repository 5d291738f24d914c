package com.syvonix.lib.applet.http.client;

/** A reply of the applet server: its status, and the parsed body of a success or the raw body of a failure. */
public final class ApiResult<T> {

    private final int code;
    private final T body;
    private final String errorBody;

    public ApiResult(int code, T body, String errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public T body() {
        return body;
    }

    public String getErrorBody() {
        return errorBody;
    }

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", errorBody=" + errorBody + "}";
    }
}
