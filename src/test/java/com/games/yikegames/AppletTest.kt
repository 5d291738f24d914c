package com.games.yikegames

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.games.yikegames.logic.model.FinConfigBean
import com.games.yikegames.uitl.FinAppUtil
import com.google.gson.JsonParser
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppManagerDispatchToRemote1
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IpcResult
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.appletstore.AppletStore
import java.io.File

/** The applet runtime: starts from the app, its SDK-key check, and applets run behind it. */
@RunWith(RobolectricTestRunner::class)
class AppletTest {

    /** The applet store replacement, on the port of the applet.store.url setting. */
    private fun store(): AppletStore = AppletStore.start(java.net.URI(System.getProperty("applet.store.url")).port)

    @Test
    fun theSplashOpensTheAppsOwnAppletAndTheStoreRefusesTheSdkKey() {
        val server = AppStart.server()
        val store = store()
        try {
            val config = JsonParser.parseString(File(System.getProperty("stubs.dir"), "server/data/config.json").readText()).asJsonObject
            config.getAsJsonObject("app_config").addProperty("type", "2")
            config.getAsJsonObject("app_config").addProperty("app_id", "fa0001")
            server.data().replace("config.json", config.toString())

            val screen = AppStart.launch()

            assertTrue(screen is FinAppHomeActivity)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fin_applet_error_page).visibility)
            assertEquals(
                screen.getString(R.string.fin_applet_sdk_init_fail),
                screen.findViewById<TextView>(R.id.fin_applet_error_message).text.toString()
            )
            val asked = store.requests().map { it.path }
            assertTrue(asked.toString(), asked.contains("runtime/sdk/verify"))
            assertTrue(asked.toString(), asked.none { it.startsWith("runtime/applet/") })
        } finally {
            store.stop()
            server.stop()
        }
    }

    @Test
    fun theHostAppsApisAreRegisteredAndReachedByNameThroughTheRuntimesService() {
        val app = RuntimeEnvironment.getApplication()
        FinAppUtil.initFinApp(app, FinConfigBean("", "http://127.0.0.1:1/", "", "MD5", "", "YOUR_APPLET_SDK_KEY", "YOUR_APPLET_SDK_SECRET"))
        val server = IFinAppAidlServer.Stub.asInterface(Robolectric.setupService(FinAppAIDLService::class.java).onBind(Intent()))
        val answers = mutableListOf<String>()
        val result = object : IpcResult.Stub() {
            override fun onSuccess(result: String?) { answers.add("ok $result") }
            override fun onFailure(code: Int, message: String?) { answers.add("fail $message") }
        }

        server.invokeExtensionApi("fa0001", "getAppVersionInfo", "{}", result)
        server.invokeExtensionApi("fa0001", "noSuchApi", "{}", result)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, answers.size)
        assertTrue(answers[0], answers[0].startsWith("ok ") && JSONObject(answers[0].substring(3)).getString("versionName") == BuildConfig.VERSION_NAME)
        assertEquals("fail noSuchApi:fail no such api", answers[1])
    }

    @Test
    fun behindTheCheckTheStoresAppletDownloadsUnzipsAndOpensItsFirstPageAndASecondStartReusesThePackage() {
        val store = store()
        try {
            val app = RuntimeEnvironment.getApplication()
            FinAppUtil.initFinApp(app, FinConfigBean("", System.getProperty("applet.store.url"), "", "MD5", "", "YOUR_APPLET_SDK_KEY", "YOUR_APPLET_SDK_SECRET"))
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, FinAppAIDLService::class.java),
                Robolectric.setupService(FinAppAIDLService::class.java).onBind(Intent())
            )

            val first = startBehindTheCheck("fa0001")
            assertEquals("Puzzle Garden", first.title.toString())
            assertTrue(shadowOf(first.host.firstPage()).lastLoadedUrl.endsWith("/source/pages/index/index.html"))
            val states = first.host.stateManager.history()
            assertTrue(states.toString(), states.containsAll(listOf("FinAppletGetAppletInfoState", "FinAppletDownloadAppletState", "FinAppletUnzipAppletState", "FinAppletPageLoadState")))
            val downloads = { store.requests().count { it.path.startsWith("runtime/applet/package/") } }
            assertEquals(1, downloads())

            val second = startBehindTheCheck("fa0001")
            assertEquals("FinAppletSuccessState", second.host.stateManager.getCurrentState().name)
            assertEquals(1, downloads())

            val unknown = startBehindTheCheck("no-such-applet")
            assertEquals("FinAppletFailureState", unknown.host.stateManager.getCurrentState().name)
            assertEquals(View.VISIBLE, unknown.findViewById<View>(R.id.fin_applet_error_page).visibility)
        } finally {
            store.stop()
        }
    }

    /** The step after the SDK's checks, as FinAppManager takes it: the store starts the applet, whose screen then loads it. */
    private fun startBehindTheCheck(appId: String): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val finStore = FinStores(app, FinAppClient.finAppConfig!!).getDefaultFinStore()!!
        val request = IFinAppletRequest.fromAppId(appId)
        finStore.startApplet(app, appId, appId, -1, "release", R.string.fin_applet_app_id_is_invalid,
            FinAppManagerDispatchToRemote1(app, request.toFinAppInfo(), finStore, request, null, null))
        val screen = Robolectric.buildActivity(FinAppHomeActivity::class.java, AppStart.nextStarted()).setup().get()
        AppStart.idle(0) { screen.host.stateManager.getCurrentState().name.let { it == "FinAppletSuccessState" || it == "FinAppletFailureState" } }
        return screen
    }
}
