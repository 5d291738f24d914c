package com.syvonix.lib.game.network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A retry policy NetworkManager keeps: how many times and how far apart (ms) a request is retried. */
public class RetryCallback implements NetworkCallback {

    private static final Set<Class<?>> registeredTypes = new CopyOnWriteArraySet<>();

    final int retryCount;
    final int retryInterval;

    public RetryCallback(int retryCount, int retryInterval) {
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }

    /** Adds a type whose failures are retried. */
    public static void register(Class<?> type) {
        registeredTypes.add(type);
    }
}
