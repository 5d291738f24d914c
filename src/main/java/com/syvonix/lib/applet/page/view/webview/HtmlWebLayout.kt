package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/**
 * A page's web-view component (an outside web page shown in the page): its own web view, whether
 * its page is loading or loaded, and the files its page asks the user to choose.
 */
@SuppressLint("ViewConstructor")
class HtmlWebLayout(private val activity: Activity, host: Host) : FrameLayout(activity) {

    val webView = FinWebView(activity, host.finAppConfig, false, host.finAppInfo.isDisableTbs)

    private var loading = false
    private var ready = false
    private var chosenFiles: ValueCallback<Array<Uri>>? = null

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.innerView.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                loading = true
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                loading = false
                ready = true
            }
        }
        webView.innerView.webChromeClient = object : android.webkit.WebChromeClient() {
            override fun onShowFileChooser(
                view: android.webkit.WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                chosenFiles?.onReceiveValue(null)
                chosenFiles = filePathCallback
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
        if (requestCode != REQUEST_CHOOSE_FILE) return
        chosenFiles?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null)
        chosenFiles = null
    }

    companion object {
        const val REQUEST_CHOOSE_FILE = 0x7e01
    }
}
