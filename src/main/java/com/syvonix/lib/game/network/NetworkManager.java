/*
 * Network settings helper. setTimeout normalizes one value and hands it to both the connect and
 * read setters. setFollowRedirects changes the process-wide HttpURLConnection default,
 * registerType forwards non-null classes to RetryCallback.register, and connect adds a
 * RetryCallback built from a retry count and interval.
 */
package com.syvonix.lib.game.network;

import android.annotation.SuppressLint;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager {

    static {
        new DefaultNetworkConfig();
    }

    public NetworkManager() {
        this(false, 80, 443);
    }

    public NetworkManager(boolean enableRedirects, int connectTimeout, int readTimeout) {
        createExecutor();
        Collections.synchronizedMap(new WeakHashMap<>());
        new HashMap<>();
        // Every instance starts with a RetryCallback(5, 1500) added, the same two-int form that
        // connect builds from its arguments.
        addListener(new RetryCallback(5, 1500));
        ensureCompat();
    }

    @SuppressLint("ObsoleteSdkInt")
    private void ensureCompat() {
    }

    public void setTimeout(int timeout) {
        // Values below 1000 fall back to 10000: 500 becomes 10000, while 1000 or 2500 pass through
        // unchanged.
        if (timeout < 1000) timeout = 10000;
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {

    }

    public void setConnectTimeout(int timeout) {

    }

    public void setFollowRedirects(boolean enable) {
        // A static setting, so it affects later HttpURLConnection instances across the whole
        // process, not just this manager.
        HttpURLConnection.setFollowRedirects(enable);
    }

    public void connect(int retryCount, int retryInterval) {
        NetworkCallback callback = new RetryCallback(retryCount, retryInterval);
        addListener(callback);
    }

    public static void registerType(Class<?> type) {
        if (type == null) return;
        RetryCallback.register(type);
    }

    protected ExecutorService createExecutor() {
        // A cached pool creates threads on demand and reuses idle ones.
        return Executors.newCachedThreadPool();
    }

    public synchronized void addListener(NetworkCallback listener) {
    }

}
