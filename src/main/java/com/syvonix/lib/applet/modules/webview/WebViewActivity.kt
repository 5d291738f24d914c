/*
 * Shows one web page under a navigation bar. start packs the page's details as intent extras, and
 * onCreate reads the title and url back. Tapping back on the bar finishes the activity.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.page.view.NavigationBar

/** A plain web page (a help page of the runtime) under the runtime's navigation bar; its back/close button closes it. */
class WebViewActivity : BaseActivity() {

    companion object {
        fun start(context: Context, appId: String, isDisableTbs: Boolean, url: String, title: String, leftButton: String) =
            context.startActivity(createIntent(context, WebViewActivity::class.java, "appId" to appId,
                "isDisableTbs" to isDisableTbs, "url" to url, "title" to title, "leftButton" to leftButton))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain navigationBar and webView. If either id is missing, findViewById
        // returns null and the calls below throw.
        setContentView(R.layout.fin_applet_activity_web_view)
        findViewById<NavigationBar>(R.id.navigationBar).run {
            setTitle(intent.getStringExtra("title"))
            setOnBackListener { finish() }
        }
        // With no url extra, an empty string is loaded instead of passing null.
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra("url").orEmpty())
    }
}
