package com.syvonix.lib.applet.client

/**
 * One applet store: the server applets are fetched from, and the key and secret the app is
 * registered there with.
 */
data class FinStoreConfig(
    val sdkKey: String,
    val sdkSecret: String,
    val apiServer: String,
    val apmServer: String,
    val apiPrefix: String,
    val fingerprint: String,
    val cryptType: String
)
