/*
 * Shows a centered, full-width hint dialog naming the host app, with one button that simply
 * cancels and another that opens a help page in WebViewActivity and then cancels. The root layout
 * reports orientation changes back to the dialog. The dialog then switches its window to
 * full-screen in landscape and to a transparent status bar otherwise. The same styling is
 * re-applied whenever the window regains focus, so it follows the current configuration even when
 * no layout callback has arrived.
 */
package com.syvonix.lib.applet.modules.shortcut.hint

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.widget.OrientationListenLayout

class ShortcutHintDialog(context: Context, private val finAppInfo: FinAppInfo) :
        Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OrientationChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        initViews()
    }

    /**
     * Called by the root layout once initViews registers this dialog, and directly from
     * onWindowFocusChanged. Only landscape goes full-screen; every other orientation value,
     * including undefined, gets the transparent status bar.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.let {
                it.fullScreenOnBySystemUiFlags(null, -1)
            }
        } else {
            window?.let {
                it.setStatusBarTransparent(null, -1)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, making the dialog as wide as the screen, as tall as its content and
        // centered.
        window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER)
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun initViews() {
        val root = findViewById<OrientationListenLayout>(R.id.root)
        root.setOnOrientationChangedListener(this)
        val packageManager = context.packageManager
        // Looks up this app's own label; if its package info cannot be found, the hint text falls
        // back to the literal "App".
        val applicationInfo: ApplicationInfo? = try {
            packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val appName = if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) else "App"
        val tvHintContent = findViewById<TextView>(R.id.tvHintContent)
        tvHintContent.text = context.getString(R.string.fin_applet_add_to_desktop_hint_content, appName)
        val tvBack = findViewById<TextView>(R.id.tvBack)
        tvBack.setOnClickListener {
            cancel()
        }
        val tvDetail = findViewById<TextView>(R.id.tvDetail)
        tvDetail.setOnClickListener {
            // The help URL is the store's API server followed by a fixed path, so it points at
            // whichever server this applet's store config names.
            val url = "${finAppInfo.finStoreConfig.apiServer}/mop/scattered-page/#/save-desktop-error"
            WebViewActivity.start(context, finAppInfo.appId, finAppInfo.isDisableTbs, url,
                    context.getString(R.string.fin_applet_more_menu_desktop), "close")
            cancel()
        }
    }

}
