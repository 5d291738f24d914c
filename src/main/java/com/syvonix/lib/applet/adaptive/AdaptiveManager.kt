/*
 * Keeps one adaptive object per activity and drives it from application-wide activity lifecycle
 * callbacks. register installs the callbacks. For a FinAppHomeActivity, getMainAdaptive builds a
 * television, car, tablet or phone variant on first use, checked in that order, and the create and
 * start events are forwarded to it. On destroy the entry is removed and onRelease is called. Other
 * activity types are ignored.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.syvonix.lib.applet.adaptive.car.CarAdaptive
import com.syvonix.lib.applet.adaptive.phone.PhoneAdaptive
import com.syvonix.lib.applet.adaptive.tablet.TabletAdaptive
import com.syvonix.lib.applet.adaptive.television.TelevisionAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isCar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.isTelevision
import java.util.WeakHashMap

/**
 * 管理各平台 Activity 的自适应
 */
object AdaptiveManager {

    /**
     * Weak keys let an entry go once its activity is no longer strongly referenced, but only the
     * removal in release calls onRelease.
     */
    private val adaptives = WeakHashMap<Activity, ActivityAdaptive>()

    fun register(context: Context) {
        // The cast throws ClassCastException if applicationContext is not an Application. Each
        // call adds another callbacks instance, so calling register twice delivers every event
        // twice.
        val app = context.applicationContext as Application
        app.registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

    /**
     * The factory runs only when no entry exists, so the variant chosen on the first lookup stays
     * fixed for that activity.
     */
    private fun getOrCreate(activity: Activity, factory: (Activity) -> ActivityAdaptive): ActivityAdaptive {
        var adaptive = adaptives[activity]
        if (adaptive == null) {
            adaptive = factory(activity)
            adaptives[activity] = adaptive
        }
        return adaptive
    }

    private fun notifyActivity(activity: Activity, invoker: (ActivityAdaptive) -> Unit) {
        when (activity) {
            is FinAppHomeActivity -> invoker(getMainAdaptive(activity))
        }
    }

    private fun release(activity: Activity) {
        when (activity) {
            is FinAppHomeActivity -> adaptives.remove(activity)?.onRelease()
        }
    }

    class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            notifyActivity(activity) {
                it.onActivityCreated(savedInstanceState)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            notifyActivity(activity) {
                it.onStart()
            }
        }

        /**
         * Resumed, paused, stopped and save-state still resolve the adaptive, creating it if
         * absent, but then run an empty block.
         */
        override fun onActivityResumed(activity: Activity) {
            notifyActivity(activity) {
            }
        }

        override fun onActivityPaused(activity: Activity) {
            notifyActivity(activity) {
            }
        }

        override fun onActivityStopped(activity: Activity) {
            notifyActivity(activity) {
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
            notifyActivity(activity) {
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            release(activity)
        }
    }

    /**
     * Order matters: a device for which both isTelevision and isTablet are true gets
     * TelevisionAdaptive. The cast throws ClassCastException if the stored adaptive is not a
     * MainAdaptive.
     */
    fun getMainAdaptive(activity: FinAppHomeActivity): MainAdaptive {
        return getOrCreate(activity) {
            when {
                activity.isTelevision() -> TelevisionAdaptive(activity)
                activity.isCar() -> CarAdaptive(activity)
                activity.isTablet() -> TabletAdaptive(activity)
                else -> PhoneAdaptive(activity)
            }
        } as MainAdaptive
    }


}
