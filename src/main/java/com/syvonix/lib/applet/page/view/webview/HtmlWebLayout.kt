/*
 * Wraps one web view that fills the layout and tracks its page loading through the web view
 * client. It passes the page's file-choose requests to the activity and hands the picked file back
 * to the page. load marks loading before the web view reports a start, and a finished page marks
 * it ready.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient

/**
 * A page's web-view component (an outside web page shown in the page): its own web view, whether
 * its page is loading or loaded, and the files its page asks the user to choose.
 */
@SuppressLint("ViewConstructor")
class HtmlWebLayout(private val activity: Activity, host: Host) : FrameLayout(activity) {

    val webView = FinWebView(activity, host.finAppConfig, false, host.finAppInfo.isDisableTbs)

    private var loading = false
    /**
     * Once true it stays true; later loads reset only loading.
     */
    private var ready = false
    private var chosenFiles: ValueCallback<Array<Uri>>? = null

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(webView: IWebView?, url: String?, favicon: android.graphics.Bitmap?) {
                loading = true
            }

            override fun onPageFinished(webView: IWebView?, url: String?) {
                loading = false
                ready = true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: IWebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser that is still pending is answered with no files before the new one
                // replaces it, so no callback is left unanswered.
                chosenFiles?.onReceiveValue(null)
                chosenFiles = filePathCallback
                // When there are no params to build an intent from, the request is refused by
                // returning false.
                activity.startActivityForResult(fileChooserParams?.createIntent() ?: return false, REQUEST_CHOOSE_FILE)
                return true
            }
        }
    }

    fun load(url: String) {
        loading = true
        webView.loadUrl(url)
    }

    fun isReady() = ready

    fun isLoading() = loading

    /** The files the user chose for the component's page. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for this request code are taken; any other code is ignored here.
        if (requestCode != REQUEST_CHOOSE_FILE) return
        // Passes the single Uri in data.data, or null on cancel or missing data, then drops the
        // callback so it is answered only once.
        chosenFiles?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null)
        chosenFiles = null
    }

    companion object {
        const val REQUEST_CHOOSE_FILE = 0x7e01
    }
}
