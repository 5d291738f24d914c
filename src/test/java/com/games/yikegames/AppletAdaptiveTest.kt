/*
 * Robolectric tests that start an applet through AppletStart and check its screen from outside.
 * Each test runs inside started, which brings up the store and binds the runtime's service first.
 * The tests cover a tablet's float window, the host app's loading page with the adaptive's load
 * events, keyboard heights sent to the service and page web views, and J2V8 globals on a game
 * canvas.
 */
package com.games.yikegames

import android.os.Looper
import android.view.Gravity
import android.widget.PopupWindow
import android.widget.TextView
import com.eclipsesource.v8.V8
import app.session.AppStorage
import com.games.yikegames.ui.mini.MiniProgramLoadPage
import com.games.yikegames.uitl.MiniProgramHelper
import com.syvonix.lib.applet.adaptive.AdaptiveManager
import com.syvonix.lib.applet.adaptive.tablet.TabletAdaptive
import com.syvonix.lib.applet.canvas2.CanvasView
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppletHostManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The applet's screen: its device's adaptive, the host app's loading page, the keyboard's height its pages hear, and a web game on J2V8. */
@RunWith(RobolectricTestRunner::class)
class AppletAdaptiveTest {

    /**
     * stop sits in finally, so the store is shut down even when the test body throws.
     */
    private fun started(test: () -> Unit) {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            test()
        } finally {
            store.stop()
        }
    }

    /**
     * The sw600dp qualifier makes the device a tablet, which is why the main adaptive is expected
     * to be TabletAdaptive.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletTheAppletsScreenIsTheHostAppsFloatWindow() = started {
        // Set before the applet starts. The window is then expected at exactly these sizes, 600
        // wide and 800 high, centred.
        FinAppClient.finAppConfig!!.uiConfig.floatWindowConfig = FinAppConfig.FloatWindowConfig(true, 600, 800)
        val screen = AppletStart.startBehindTheCheck("fa0001")
        assertTrue(AdaptiveManager.getMainAdaptive(screen) is TabletAdaptive)
        val window = screen.window.attributes
        assertEquals(600 to 800, window.width to window.height)
        assertEquals(Gravity.CENTER, window.gravity)
    }

    @Test
    fun theHostAppsLoadingPageCoversTheAppletWhileItLoadsAndTheScreensAdaptiveHearsTheLoad() = started {
        // The applet process's start registers the app's hooks; its game cache marks the game as a Unity game (no progress count).
        AppStorage.saveString("appid_game_info", """{"fa0001":{"code":"g009","isUnity":true,"game_title":"Puzzle Garden"}}""")
        // Describes the same game as the fa0001 entry above; fa0001 is the applet id started
        // below.
        AppStorage.saveString("current_game_info", """{"code":"g009","isUnity":true,"game_title":"Puzzle Garden"}""")
        MiniProgramHelper.init(RuntimeEnvironment.getApplication())
        val screen = AppletStart.startBehindTheCheck("fa0001")
        // The cast fails unless the loading page is the host app's MiniProgramLoadPage.
        val page = screen.host.getAppletLoadingPage() as MiniProgramLoadPage
        assertTrue(page.isAttachedToWindow)
        assertEquals(screen.finAppInfo.appTitle, page.getLoadingLayout().findViewById<TextView>(R.id.mini_title).text.toString())

        // The app's loading content ends the loading: the page goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Six seconds of the looper's clock have passed, and the page is expected to be detached
        // by now.
        assertFalse(page.isAttachedToWindow)
        // The MainAdaptive log tag must hold exactly these two events, start then success, and
        // nothing else.
        assertEquals(listOf("onAppletLoadingStart", "onAppletLoadingSuccess"), ShadowLog.getLogsForTag("MainAdaptive").map { it.msg })
    }

    @Test
    fun aPageWhoseKeyboardShowsHearsItsHeight() = started {
        val screen = AppletStart.startBehindTheCheck("fa0001")
        // The service's and the current page's platform web views; each one's last evaluated
        // script shows what it was last sent.
        val service = shadowOf(screen.host.appService!!.webView.platform)
        val page = shadowOf(screen.host.getCurrentPage()!!.pageCore.pageWebView.platform)
        // The input method resizes the window that takes it (the keyboard provider's input popup) by the keyboard's height.
        val input = ReflectionHelpers.getField<PopupWindow>(ReflectionHelpers.getField(screen.host.getPageManager()!!, "keyboard"), "inputPopupWindow")
        // Waits until the popup is showing, because it is resized next.
        AppStart.idle(0) { input.isShowing }
        val full = input.contentView.height
        // Shrinking the popup's height by 200 px is read as a 200 px keyboard. The test waits for
        // the service to hear a height of 200.
        input.update(1, full - 200)
        // Only the service is waited on, so the page's script is expected to have arrived by the
        // time the service's has.
        AppStart.idle(0) { service.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('onKeyboardHeightChange',{\"height\":200},") }
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("'onKeyboardHeightChange',{\"height\":200}"))

        // Restoring the full height means no keyboard, so the reported height falls to 0.
        input.update(1, full)
        AppStart.idle(0) { service.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('onKeyboardHeightChange',{\"height\":0},") }
    }

    @Test
    fun whereJ2V8sEngineLoadsAWebGamesRuntimeGetsItsCanvasAndGlobals() = started {
        val screen = AppletStart.startBehindTheCheck("fa0030")
        // The loader's J2V8 path, as a device whose J2V8 natives load takes it (isJ2v8Ready); the canvas's surface comes.
        val manager = AppletHostManager.get(screen)
        // Goes straight to the loader's J2V8 path.
        manager.startV8Game()
        lateinit var canvas: CanvasView
        // forEachCanvasView leaves the last canvas it visits in canvas, so the game is expected to
        // have a single one.
        manager.forEachCanvasView { canvas = it }
        val holder = Shadow.extract<ShadowSurfaceView>(canvas).fakeSurfaceHolder
        // Robolectric's fake holder is handed to every registered callback's surfaceCreated, as a
        // device does when the surface is created.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // getV8 can throw before the runtime exists. runCatching turns that into false, so the
        // wait continues until __ext_user_info is defined.
        AppStart.idle(0) { runCatching { canvas.getV8().contains("__ext_user_info") }.getOrDefault(false) }
        val runtime: V8 = canvas.getV8()
        // Each global's name is the assertion message, so a failure names the one that is missing.
        listOf("canvas", "console", "_launchOption", "__networkStatus").forEach { assertTrue(it, runtime.contains(it)) }
    }
}
