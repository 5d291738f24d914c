/*
 * Nullable-string and CharSequence helpers for applet text, page paths, URLs, JSON and query
 * strings. Most treat null, empty or blank input as a case of their own and return null, false or
 * "" instead of throwing. No state is kept. replaceAppletText is the only one that reads
 * configuration: it uses the applet config inside the applet process and the client config
 * elsewhere.
 */
package com.syvonix.lib.applet.modules.ext

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonSyntaxException
import java.net.URL

inline fun String?.mapIfNotEmpty(mapper: (String?) -> String?): String? =
    if (this == null || this.isEmpty()) mapper(this) else this

fun String?.defaultIfEmpty(default: String? = ""): String? =
    if (this == null || this.isEmpty()) default else this

/**
 * Null, or a limit of zero or less, returns the input unchanged; otherwise the limit is capped at
 * the length, so "abcdef" with 10 stays whole and with 3 gives "abc".
 */
fun String?.truncate(limit: Int): String? =
    if (this == null || limit <= 0) this else this.substring(0, limit.coerceAtMost(this.length))

/**
 * 判断指定的字符序列是否为非null且非空。
 */
fun CharSequence?.isNotEmpty(): Boolean {
    return this != null && !TextUtils.isEmpty(this)
}

/**
 * Only text that starts with { and ends with } reaches Gson, so arrays, primitives and blank input
 * give null without parsing; a JsonSyntaxException is logged and also becomes null.
 */
fun <T> String?.fromJson2(clazz: Class<T>): T? =
    if (
        this.isNullOrBlank()
        || this?.startsWith("{").isNotTrue()
        || this?.endsWith("}").isNotTrue()
    ) {
        null
    } else {
        try {
            getGSon().fromJson(this, clazz)
        } catch (e: JsonSyntaxException) {
            FLog.e("JSON", "json2Object error: $e")
            null
        }
    }

fun String?.isEncodedHttpUrl(): Boolean {
    return this != null && (this.startsWith("https%3A%2F%2F", true) || this.startsWith("http%3A%2F%2F", true))
}

fun CharSequence?.isFinFileUrl(): Boolean {
    return this != null && this.startsWith("finfile://")
}

fun String?.isWebSocketUrl(): Boolean {
    if (this == null) return false
    return this.startsWith("ws:") || this.startsWith("wss:")
}

fun String?.isValidUrl(): Boolean {
    if (this == null) return false
    // Both checks must pass: the WEB_URL pattern and the URL constructor. The constructor throws
    // when the text has no protocol it knows, so a bare host that the pattern accepts still gives
    // false.
    if (!Patterns.WEB_URL.matcher(this).matches()) return false
    return try {
        URL(this)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Only the last path segment is searched, so "dir.v2/file" gives null while "a/b.tar.gz" gives
 * "gz".
 */
fun String.getExtension() = substringAfterLast("/").substringAfterLast(".", "").takeIf { it.isNotBlank() }

fun String.getFileName() = substringAfterLast("/").takeIf { it.isNotBlank() }

/**
 * 判断指定的字符序列是纯数字。
 * ⚠️注意空串会返回 false。
 */
fun CharSequence.isNumeric(): Boolean {
    if (isEmpty()) return false
    for (c in this) {
        if (!c.isDigit()) {
            return false
        }
    }
    return true
}

fun String.replaceAppletName(appletName: String?): String =
    appletName?.let { this.replace("小程序", it).replace("mini-app", it) } ?: this

fun String.removeWhitespace(): String {
    return this.replace("\\s".toRegex(), "")
}

@JvmOverloads
fun String?.replaceAppletText(appletNameExclude: String? = null): String {
    return if (this == null) {
        ""
    } else {
        val appletText: String? =
            if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig.appletText else FinAppClient.finAppConfig?.appletText
        if ((this.contains("小程序") || this.contains("mini-app")) && !appletText.isNullOrBlank()) {
            // appletNameExclude is swapped for the marker "!@#" before replacing and restored
            // afterwards, so a name containing a keyword survives: "mini-app Hub opens mini-app",
            // with exclude "mini-app Hub" and appletText "App", becomes "mini-app Hub opens App".
            val originText = if (!appletNameExclude.isNullOrEmpty()) {
                this.replace(appletNameExclude, "!@#")
            } else {
                this
            }
            val text = originText.replace("小程序", appletText).replace("mini-app", appletText)
            if (!appletNameExclude.isNullOrEmpty()) {
                text.replace("!@#", appletNameExclude)
            } else {
                text
            }
        } else {
            this.nullToEmpty()
        }
    }
}

fun String?.nullToEmpty(): String {
    return this ?: ""
}

fun String?.getPagePath(): String {
    if (this.isNullOrBlank()) return ""
    val page = this.substringBefore("?").removeSuffix(".html")
    return if (page.isBlank()) "" else page
}

fun String?.removeQuery(): String {
    if (this.isNullOrBlank()) return ""
    return this.substringBefore("?")
}

fun String?.stripPageSuffix(): String {
    if (this.isNullOrBlank()) return ""
    // Each suffix test looks at the whole input, so the query is dropped only when the input
    // itself ends in that suffix; "pages/a.webview.js" gives "pages/a".
    var page = if (this.endsWith(".html")) {
        this.substringBefore("?").removeSuffix(".html")
    } else {
        this
    }
    if (this.endsWith(".webview.js")) {
        page = this.substringBefore("?").removeSuffix(".webview.js")
    }
    if (this.endsWith(".appservice.js")) {
        page = this.substringBefore("?").removeSuffix(".appservice.js")
    }
    return if (page.isBlank()) "" else page
}

fun String?.appendHtmlSuffix(): String {
    if (this.isNullOrBlank()) return ""
    val page = this.substringBefore("?")
    return if (page.isBlank()) {
        ""
    } else {
        if (!page.endsWith(".html")) {
            "$page.html"
        } else {
            page
        }
    }
}

fun String?.removeHtmlSuffix(): String {
    if (this.isNullOrBlank()) return ""
    return this.replace(".html", "")
}

fun String.parseQuery(): Map<String, String> {
    return this
        .split("&")
        .mapNotNull {
            // Splitting at most once keeps "=" inside values. Pieces with no "=" are dropped, and
            // toMap keeps the last duplicate, so "a=1&b&c=x=y&a=2" gives {a=2, c=x=y}. Values are
            // not URL-decoded.
            it.split("=", limit = 2)
                .let { list ->
                    if (list.size == 2) return@let list[0] to list[1]
                    else return@let null
                }
        }
        .toMap()
}
