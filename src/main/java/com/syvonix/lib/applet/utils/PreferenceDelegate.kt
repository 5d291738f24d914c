/*
 * Backs a String property with one key of an app-private SharedPreferences file; every read and
 * write goes to that file, and no copy is kept here.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A string property kept in the runtime's preferences under [key]. */
class PreferenceDelegate(context: Context, private val key: String, private val default: String) : ReadWriteProperty<Any?, String> {

    private val prefs = context.getSharedPreferences("fin_applet_preferences", Context.MODE_PRIVATE)

    /**
     * A missing key gives default; the elvis also covers the platform type that getString returns.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String = prefs.getString(key, default) ?: default

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = prefs.edit().putString(key, value).apply()
}
