/*
 * Holds a nullable key, an optional string list and an optional string ValueCallback.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

internal data class ServiceInjectPackageJSRecord(
    val key: String?,
    val packageJSs: List<String>?,
    val valueCallback: ValueCallback<String>?
)
