package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/** One [T] per activity, made on first asking and let go with the activity. */
class ActivityScopedHolder<T> {

    private val values = WeakHashMap<Activity, T>()

    @Synchronized
    fun getOrPut(activity: Activity, factory: () -> T): T = values.getOrPut(activity, factory)

    fun getOrCreate(activity: Activity, factory: () -> T): T = getOrPut(activity, factory)

    fun get(activity: Activity, factory: () -> T): T = getOrPut(activity, factory)
}
