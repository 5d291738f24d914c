/*
 * An immutable value that pairs a hit-test type code with an optional extra string; equality,
 * hashing and printing all use both fields.
 */
package com.syvonix.lib.applet.webview

class HitTestResult(val type: Int, val extra: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HitTestResult) return false

        if (type != other.type) return false
        if (extra != other.extra) return false

        return true
    }

    override fun hashCode(): Int {
        // For a null extra, Kotlin's nullable hashCode gives 0.
        return 31 * type + extra.hashCode()
    }

    override fun toString(): String {
        return "HitTestResult(type=$type, extra=$extra)"
    }


}
