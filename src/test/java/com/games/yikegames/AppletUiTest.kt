package com.games.yikegames

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.FullscreenPageView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** The applet's UI, page and applet navigation APIs, called by its service and pages through the bridges the runtime registers. */
@RunWith(RobolectricTestRunner::class)
class AppletUiTest {

    /** The service script's call [event], as its bridge receives it; the answer is the script the runtime sends back. */
    private fun service(host: Host, event: String, params: String, id: Int): String {
        val web = shadowOf(host.appService!!.webView.platform)
        host.appService!!.bridge.call(event, params, "$id")
        return answer(web, "ServiceJSBridge.invokeCallbackHandler($id,")
    }

    /** The page script's call [event] on [page], as its bridge receives it. */
    private fun page(page: FullscreenPageView, event: String, params: String, id: Int): String {
        val web = shadowOf(page.pageCore.pageWebView.platform)
        (web.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface).invokeHandler(event, params, "$id")
        return answer(web, "FinChatJSBridge.invokeCallbackHandler($id,")
    }

    private fun answer(web: org.robolectric.shadows.ShadowWebView, start: String): String {
        AppStart.idle(0) { web.lastEvaluatedJavascript.orEmpty().contains(start) }
        return web.lastEvaluatedJavascript
    }

    @Test
    fun theUiApisShowOnTheScreenAndMoveBetweenTheAppletsPages() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0014").host
            val first = host.getCurrentPage() as FullscreenPageView
            val tabs = first.tabBar!!
            assertEquals(listOf("Home", "List"), tabs.items.map { it.textView.text.toString() })

            // Toast and loading show on the applet's screen.
            assertTrue(service(host, "showToast", "{\"title\":\"Saved\"}", 1).contains("\"errMsg\":\"showToast:ok\""))
            assertEquals("Saved", ShadowToast.getTextOfLatestToast())
            service(host, "showLoading", "{\"title\":\"Loading\"}", 2)
            val loading = ShadowDialog.getLatestDialog() as ProgressDialog
            assertTrue(loading.isShowing)
            service(host, "hideLoading", "{}", 3)
            assertFalse(loading.isShowing)

            // The page's navigation bar, pull-down refresh and tab bar.
            assertTrue(page(first, "setNavigationBarTitle", "{\"title\":\"My Garden\"}", 4).contains("setNavigationBarTitle:ok"))
            assertEquals("My Garden", first.navigationBar.getTitle())
            page(first, "showNavigationBarLoading", "{}", 5)
            assertEquals(View.VISIBLE, first.navigationBar.loadingView.visibility)
            service(host, "startPullDownRefresh", "{}", 6)
            assertTrue(first.pageCore.finRefreshLayout.isRefreshing)
            assertTrue(service(host, "setTabBarBadge", "{\"index\":1,\"text\":\"3\"}", 7).contains("setTabBarBadge:ok"))
            assertEquals("3", tabs.items[1].badgeView.text.toString())
            assertEquals(View.VISIBLE, tabs.items[1].badgeView.visibility)
            // A missing index, and an unknown API name, take the code's failure answers.
            assertTrue(service(host, "setTabBarBadge", "{\"text\":\"3\"}", 8).contains("\"errMsg\":\"setTabBarBadge:fail\""))
            assertTrue(service(host, "noSuchApi", "{}", 9).contains("noSuchApi:fail no such api"))

            // The keyboard: no input has focus on the page.
            assertTrue(page(first, "getSelectedTextRange", "{}", 10).contains("getSelectedTextRange:fail no focused input"))
            assertTrue(page(first, "hideKeyboard", "{}", 11).contains("hideKeyboard:ok"))

            // URL sync, answered at once to the service (which waits off the main thread): the page shows no web-view component.
            var url: String? = null
            val caller = thread { url = host.appService!!.bridge.callSync("getWebViewUrlSync", "{}") }
            AppStart.idle(0) { !caller.isAlive }
            assertEquals("getWebViewUrlSync:fail not web-view page", org.json.JSONObject(url!!).getString("errMsg"))

            // navigateTo opens the detail page over the first; its leave-page alert asks before navigateBack leaves it.
            assertTrue(service(host, "navigateTo", "{\"url\":\"pages/detail/detail?id=2\"}", 12).contains("navigateTo:ok"))
            val detail = host.getCurrentPage() as FullscreenPageView
            assertEquals("Tab Detail", detail.navigationBar.getTitle())
            assertNull(detail.tabBar)
            page(detail, "enableAlertBeforeUnload", "{\"webviewId\":${detail.webViewId},\"message\":\"Leave the garden?\"}", 13)
            service(host, "navigateBack", "{}", 14)
            val alert = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Leave the garden?", shadowOf(alert).message.toString())
            assertSame(detail, host.getCurrentPage())
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppStart.idle(0) { host.getCurrentPage() === first }
            assertEquals(1, host.getPageManager()!!.pages().size)

            // switchTab opens a tab page alone; a page that is no tab's is refused.
            assertTrue(service(host, "switchTab", "{\"url\":\"pages/list/list\"}", 15).contains("switchTab:ok"))
            val list = host.getCurrentPage() as FullscreenPageView
            assertEquals("pages/list/list", list.path)
            assertEquals(1, host.getPageManager()!!.pages().size)
            assertTrue(service(host, "switchTab", "{\"url\":\"pages/detail/detail\"}", 16).contains("switchTab:fail can not switch to non-TabBar page"))
        } finally {
            store.stop()
        }
    }

    @Test
    fun anAppletNavigatesToAnotherThroughTheChecksAuthorizesRestartsAndExits() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0014")
            val host = screen.host
            assertTrue(service(host, "authorize", "{\"scope\":\"scope.userLocation\"}", 1).contains("authorize:ok"))

            // A phone-number button asks the user each time in the scope dialog; the answer is stored for the applet.
            val scopes = AppletScopeManager(screen, "fa0014")
            fun phoneNumberDialog(id: Int): AlertDialog {
                host.appService!!.bridge.call("buttonOpenTypeEvent", "{\"method\":\"getPhoneNumber\"}", "$id")
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                assertEquals("Tab Garden asks to use your phone number", shadowOf(dialog).message.toString())
                return dialog
            }
            phoneNumberDialog(20).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertTrue(answer(shadowOf(host.appService!!.webView.platform), "(20,").contains("buttonOpenTypeEvent:fail user deny"))
            assertEquals(AppletScopeBean.Status.DISALLOW, scopes.getAppletScopeList(false).single { it.scope == "scope.getPhoneNumber" }.status)
            phoneNumberDialog(21).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            AppStart.idle(0) { scopes.getAppletScopeList(false).single().isAllow() }
            // The app's handler launches no app: the button's call fails; its feedback opens the applet feedback page.
            assertTrue(service(host, "buttonOpenTypeEvent", "{\"method\":\"launchApp\",\"params\":{\"appParameter\":\"x\"}}", 22).contains("buttonOpenTypeEvent:fail"))
            host.appService!!.bridge.call("buttonOpenTypeEvent", "{\"method\":\"feedback\"}", "23")
            assertEquals(FeedBackAppletActivity::class.java.name, AppStart.nextStarted().component!!.className)

            // Another applet: a missing id and the applet itself are refused; another id starts through the SDK's checks, which refuse.
            assertTrue(service(host, "navigateToMiniProgram", "{\"path\":\"pages/index/index\"}", 2).contains("navigateToMiniProgram:fail invalid appId"))
            assertTrue(service(host, "navigateToMiniProgram", "{\"appId\":\"fa0014\"}", 3).contains("can not navigate to  myself"))
            val refused = service(host, "navigateToMiniProgram", "{\"appId\":\"fa0001\",\"path\":\"pages/index/index?x=1\",\"extraData\":{\"from\":\"tabs\"}}", 4)
            assertTrue(refused, refused.contains("navigateToMiniProgram:fail"))
            assertTrue(store.requests().any { it.path == "runtime/sdk/verify" })
            // This applet wasn't opened from another: it has none to go back to.
            assertTrue(service(host, "navigateBackMiniProgram", "{}", 5).contains("not MiniProgram can navigate back"))

            // Restart: a missing path fails; a path reopens the applet there with a new service.
            assertTrue(service(host, "restartMiniProgram", "{}", 6).contains("restartMiniProgram:fail fail invalid path"))
            val oldService = host.appService!!
            val oldWeb = shadowOf(oldService.webView.platform)
            oldService.bridge.call("restartMiniProgram", "{\"path\":\"pages/list/list?from=restart\"}", "7")
            // The old service's web view went with it: the restart's answer reaches no script there.
            AppStart.idle(2)
            assertFalse(oldWeb.lastEvaluatedJavascript.orEmpty().contains("invokeCallbackHandler(7,"))
            val restarted = host.getCurrentPage() as FullscreenPageView
            assertEquals("pages/list/list", restarted.path)
            assertTrue(shadowOf(restarted.pageCore.pageWebView.platform).lastLoadedUrl.endsWith("/pages/list/list.html?from=restart"))
            assertEquals(1, host.rootLayout().childCount)
            assertTrue(oldService !== host.appService)

            // Exit: the applet's screen closes.
            assertTrue(service(host, "exitMiniProgram", "{}", 8).contains("exitMiniProgram:ok"))
            assertTrue(screen.isFinishing)
        } finally {
            store.stop()
        }
    }
}
