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
    }
}
