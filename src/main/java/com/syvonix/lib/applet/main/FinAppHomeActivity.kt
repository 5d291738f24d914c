package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * The screen an applet runs in, in an applet process. The runtime that fills it is not in this
 * build; what the host app uses is its task handling and the lookup of the live one.
 */
open class FinAppHomeActivity : AppCompatActivity() {

    companion object {
        private val alive = mutableListOf<WeakReference<FinAppHomeActivity>>()

        /** The one created last that is not destroyed yet. */
        fun lastAlive(): FinAppHomeActivity? = synchronized(alive) {
            alive.lastOrNull { it.get() != null }?.get()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        synchronized(alive) { alive.add(WeakReference(this)) }
    }

    override fun onDestroy() {
        synchronized(alive) { alive.removeAll { it.get() == null || it.get() === this } }
        super.onDestroy()
    }

    /** Brings this applet's task to the front. */
    fun moveTaskToFront() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.moveTaskToFront(taskId, 0)
    }
}
