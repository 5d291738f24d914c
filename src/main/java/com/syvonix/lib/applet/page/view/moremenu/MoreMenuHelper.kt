package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.view.Gravity
import android.widget.PopupMenu
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost

/** The more menu of an applet's screen (its item opens the applet's feedback page). */
class MoreMenuHelper(private val host: AppHost) {

    private var menu: PopupMenu? = null

    /** Shows the more menu, or hides it when it shows. */
    fun toggleMoreMenu() {
        menu?.let {
            it.dismiss()
            return
        }
        val popup = PopupMenu(host.activity, host.rootLayout(), Gravity.END)
        popup.menu.add(FEEDBACK)
        popup.setOnMenuItemClickListener { goToFeedbackPage(host.activity); true }
        popup.setOnDismissListener { menu = null }
        menu = popup
        popup.show()
    }

    companion object {
        private const val FEEDBACK = "Feedback"

        /** Opens the applet feedback page over [activity], with the applet's icon and name when it is an applet's screen. */
        fun goToFeedbackPage(activity: Activity) {
            val info = (activity as? FinAppHomeActivity)?.finAppInfo
            FeedBackAppletActivity.start(activity, info?.appAvatar.orEmpty(), info?.appTitle.orEmpty())
        }

        /**
         * Feedback on [host]'s applet: the host app's [handler] gets the applet's id, name, icon and
         * page first; where it takes none (false), the applet feedback page opens.
         */
        fun goToFeedbackPage(host: com.syvonix.lib.applet.main.host.Host, handler: (android.os.Bundle) -> Boolean) {
            val info = host.finAppInfo
            val bundle = android.os.Bundle().apply {
                putString("appId", info.appId)
                putString("appTitle", info.appTitle)
                putString("appAvatar", info.appAvatar)
                putString("path", host.currentPage()?.currentUrl.orEmpty())
            }
            if (!handler(bundle)) host.activity.runOnUiThread { goToFeedbackPage(host.activity) }
        }

        /** The forward (share) action from [scene]: the current page's service hears onShareAppMessage, whose answer it shares. */
        fun invokeForwardMenuAction(host: com.syvonix.lib.applet.main.host.Host, scene: String) {
            val page = host.currentPage() ?: return
            val params = org.json.JSONObject().put("from", scene).put("path", page.currentUrl.orEmpty()).put("webViewId", page.webViewId)
            host.sendToServiceJSBridge("onShareAppMessage", params.toString(), page.webViewId, null)
        }
    }
}
