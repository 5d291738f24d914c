package com.syvonix.lib.applet.rest.cookiejar.persistence

import android.content.Context

/** The cookies applets' requests keep, one preferences file, each key prefixed by its applet id. */
class CookiePersistence(context: Context) {

    private val prefs = context.getSharedPreferences("fin_applet_cookies", Context.MODE_PRIVATE)

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    fun remove(appId: String) {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("$appId|") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
