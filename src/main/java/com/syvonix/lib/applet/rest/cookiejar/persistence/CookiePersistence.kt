package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/** The cookies applets' requests keep, one preferences file, each key prefixed by its applet id. */
class CookiePersistence(context: Context) {

    private val prefs = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    private fun key(appId: String, cookie: Cookie) = "$appId|${cookie.domain}|${cookie.path}|${cookie.name}"

    /** The applet's kept cookies (each as its Set-Cookie text, read back against its own domain and path). */
    fun loadAll(appId: String): List<Cookie> = prefs.all.filterKeys { it.startsWith("$appId|") }.values.mapNotNull { text ->
        val parts = (text as? String)?.split('\n', limit = 3)
        val url = parts?.takeIf { it.size == 3 }?.let { HttpUrl.Builder().scheme("https").host(it[0]).encodedPath(it[1]).build() }
        url?.let { Cookie.parse(it, parts[2]) }
    }

    fun saveAll(appId: String, cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.putString(key(appId, it), "${it.domain}\n${it.path}\n$it") }
        editor.apply()
    }

    fun removeAll(appId: String, cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        cookies.forEach { editor.remove(key(appId, it)) }
        editor.apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun remove(appId: String) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
