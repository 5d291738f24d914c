package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/** One [T] per activity, made on first use (by [create], from the activity) and let go with the activity. */
class ActivityScopedHolder<T> {

    private val values = WeakHashMap<Activity, T>()

    @Synchronized
    fun get(activity: Activity, create: (Activity) -> T): T = values.getOrPut(activity) { create(activity) }

    @Synchronized
    fun getOrPut(activity: Activity, factory: () -> T): T = values.getOrPut(activity, factory)

    fun getOrCreate(activity: Activity, factory: () -> T): T = getOrPut(activity, factory)
}

/** The applet screen's name for a holder of one [T] per screen (canvas2's canvas manager). */
typealias FinAppHomeActivityScope<T> = ActivityScopedHolder<T>
