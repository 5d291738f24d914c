/*
 * Shows a start error's title and message in a bare TextView. start launches the screen and clears
 * any earlier error. showError records the error in the companion and shows it on a live,
 * unfinished instance. onCreate registers the new instance and shows a recorded error, so
 * showError works whether it comes before or after the screen is created.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.model.Error
import java.lang.ref.WeakReference

/** The screen a trial (or other non-release) build's start failure is shown on: its title and message. */
class FinAppletTypeInfoActivity : Activity() {

    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text = TextView(this)
        setContentView(text)
        current = WeakReference(this)
        shown?.let { show(it) }
    }

    private fun show(error: Error) {
        title = error.title
        text.text = error.message
    }

    companion object {
        private var current: WeakReference<FinAppletTypeInfoActivity>? = null
        private var shown: Error? = null

        fun start(context: Context, appType: String, isSingleTask: Boolean, isSingleProcess: Boolean) {
            shown = null
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java).putExtra("appType", appType)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun showError(context: Context, error: Error) {
            shown = error
            // With no live instance, the error only waits in shown until onCreate runs.
            current?.get()?.takeIf { !it.isFinishing }?.show(error)
        }
    }
}
