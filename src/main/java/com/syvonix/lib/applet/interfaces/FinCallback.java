package com.syvonix.lib.applet.interfaces;

/**
 * Result of an asynchronous SDK call: onSuccess or onError once, onProgress any number of times
 * before.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String message);

    void onProgress(int progress, String message);
}
