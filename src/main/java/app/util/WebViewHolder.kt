/*
 * Holds one RobustWebViewImpl per process, built from APP.context on first access to lazyWebView,
 * with creation guarded by a lock.
 */
package app.util

import com.games.yikegames.base.APP
import com.games.yikegames.widget.webview.RobustWebViewImpl

abstract class WebViewHolder {
    companion object WebViewHolderCompanion {
        val lazyWebView by lazy (LazyThreadSafetyMode.SYNCHRONIZED) { RobustWebViewImpl(APP.context) }
    }
}
