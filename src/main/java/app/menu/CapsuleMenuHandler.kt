package app.menu

import android.content.Context
import com.jeremyliao.liveeventbus.LiveEventBus
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler

/**
 * Capsule taps in the applet process. More opens the applet's more menu, whose items
 * AppletMenuHandler registers. Close goes to the main process as event_close_mini, the same way
 * the loading page's close button closes an applet.
 */
class CapsuleMenuHandler : CapsuleHandler() {

    override fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) {
        handler.changeDefaultMoreMenuVisibility()
        // A page applet's more menu is the runtime's (an offline web applet's toggles above).
        val host = (context as? FinAppHomeActivity)?.host ?: return
        if (!host.finAppInfo.isOfflineWeb) host.moreMenuHelper()?.toggleMoreMenu()
    }

    override fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {
        LiveEventBus.get<String>("event_close_mini").postAcrossProcess(appId)
    }
}
