package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/** One instance per activity, made on its first request and let go with the activity. */
class ActivityScopedHolder<T> {

    private val instances = WeakHashMap<Activity, T>()

    @Synchronized
    fun get(activity: Activity, factory: (Activity) -> T): T = instances.getOrPut(activity) { factory(activity) }
}
