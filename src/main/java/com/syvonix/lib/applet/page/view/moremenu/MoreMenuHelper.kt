package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.view.Gravity
import android.view.Menu
import android.widget.PopupMenu
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONArray
import org.json.JSONObject

/** The more menu of an applet's screen: the host app's registered items, run by its handler. */
class MoreMenuHelper(private val host: AppHost) {

    private var menu: PopupMenu? = null

    /**
     * Shows the more menu, or hides it when it shows: the items the host app registered (asked of
     * its process), or, where it registered none, the applet's feedback entry.
     */
    fun toggleMoreMenu() {
        menu?.let {
            it.dismiss()
            return
        }
        host.callMainProcess("getRegisteredMoreMenuItems") { proxy ->
            val asked = proxy.getRegisteredMoreMenuItems(host.appId, object : IAppletHandler.IAppletCallback {
                override fun onSuccess(result: JSONObject?) = show(result?.optJSONArray("items"))
            })
            if (!asked) host.activity.runOnUiThread { show(null) }
        }
    }

    private fun show(items: JSONArray?) {
        if (menu != null || host.activity.isFinishing) return
        val registered = (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it) }
        val popup = PopupMenu(host.activity, host.rootLayout(), Gravity.END)
        registered.forEachIndexed { i, item -> popup.menu.add(Menu.NONE, i + 1, i, item.optString("title")) }
        if (registered.isEmpty()) popup.menu.add(FEEDBACK)
        popup.setOnMenuItemClickListener { picked ->
            if (picked.itemId == Menu.NONE) goToFeedbackPage(host.activity)
            else onRegisteredItemClicked(registered[picked.itemId - 1].optString("id"))
            true
        }
        popup.setOnDismissListener { menu = null }
        menu = popup
        popup.show()
    }

    /** The host app's handler runs the registered item [id] in its process, on the current page. */
    private fun onRegisteredItemClicked(id: String) {
        val path = host.currentPage()?.currentUrl.orEmpty()
        host.callMainProcess("onRegisteredMoreMenuItemClicked") { proxy ->
            proxy.onRegisteredMoreMenuItemClicked(host.appId, path, id, object : IAppletHandler.IAppletCallback {
                override fun onSuccess(result: JSONObject?) = FLog.d("MoreMenuHelper", "menu item $id answered: $result")
            })
        }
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
