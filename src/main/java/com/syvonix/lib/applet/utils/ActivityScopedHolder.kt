package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/** One [T] per activity, made on first use and let go with the activity. */
class ActivityScopedHolder<T> {

    private val values = WeakHashMap<Activity, T>()

    @Synchronized
    fun getOrCreate(activity: Activity, create: () -> T): T = values.getOrPut(activity, create)
}
