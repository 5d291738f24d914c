package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/** One [T] per activity, made on first use (by [create], from the activity) and let go when the activity is destroyed ([releaseAll]). */
class ActivityScopedHolder<T> {

    private val values = WeakHashMap<Activity, T>()

    init {
        synchronized(holders) { holders += this }
    }

    @Synchronized
    fun get(activity: Activity, create: (Activity) -> T): T = values.getOrPut(activity) { create(activity) }

    @Synchronized
    fun getOrPut(activity: Activity, factory: () -> T): T = values.getOrPut(activity, factory)

    fun getOrCreate(activity: Activity, factory: () -> T): T = getOrPut(activity, factory)

    @Synchronized
    private fun release(activity: Activity) = values.remove(activity)

    companion object {
        private val holders = mutableListOf<ActivityScopedHolder<*>>()

        /** Lets go of [activity]'s values in every holder: a value that holds its activity would otherwise keep the weak key. */
        fun releaseAll(activity: Activity) = synchronized(holders) { holders.forEach { it.release(activity) } }
    }
}

/** The applet screen's name for a holder of one [T] per screen (canvas2's canvas manager). */
typealias FinAppHomeActivityScope<T> = ActivityScopedHolder<T>
