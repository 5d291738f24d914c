package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity

object MoreMenuHelper {

    /**
     * Opens the applet feedback page over activity. The applet's icon and name come from the
     * runtime, which is not in this build, so they are left empty.
     */
    fun goToFeedbackPage(activity: Activity) {
        FeedBackAppletActivity.start(activity, "", "")
    }
}
