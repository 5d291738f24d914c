/*
 * Tests the runtime's services around applet fa0001. Each test starts a stub applet store, either
 * the shared one or one serving a temporary copy of the stub data, then binds the runtime's
 * service and opens the applet through startBehindTheCheck. The store is always stopped in
 * finally. Reports are checked on both sides: what reached the store through store.events, and
 * what is still queued on the device through eventRecorder for the store's apiServer. Scopes go
 * through AppletScopeManager and its two screens. Updates are triggered by editing the store's
 * data files between starts, which is why those tests use a temporary copy that is deleted
 * afterwards.
 */
package com.games.yikegames

import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.StorageUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.syvonix.lib.applet.page.FullscreenPageView
import stubs.appletstore.AppletStore
import java.io.File
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.eventRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.platform.app.InstrumentationRegistry

/** The applet runtime's services around a launched applet: its reports, scopes, data and updates. */
@RunWith(RobolectricTestRunner::class)
class AppletServicesTest {

    /**
     * Reduces an event to "type path", for example "page_show pages/index/index". An event without
     * a payload path ends in a trailing space.
     */
    private fun JsonObject.kind() = get("type").asString + " " +
        get("event").asJsonObject.getAsJsonObject("payload")?.get("path")?.asString.orEmpty()

    @Test
    fun aLaunchedAppletsStartPageViewsAndCloseAreRecordedAndReachTheStore() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val screen = AppletStart.startBehindTheCheck("fa0001")
            // This is a lambda, so each wait reads the store afresh, keeping only this applet's
            // events.
            val sent = { store.events().filter { it.getAsJsonObject("event").get("applet_id").asString == "fa0001" }.map { it.kind() } }
            AppStart.idle(0) { sent().containsAll(listOf("applet_start pages/index/index", "page_show pages/index/index")) }
            // The query "?id=7" is not part of the recorded path, which is expected as
            // pages/detail/detail.
            screen.host.getPageManager()!!.navigateTo("pages/detail/detail?id=7")
            AppStart.idle(0) { sent().containsAll(listOf("page_hide pages/index/index", "page_show pages/detail/detail")) }
            // Destroying the activity records applet_close against the page showing last.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen)
            AppStart.idle(0) { "applet_close pages/detail/detail" in sent() }
            // Exactly five events: applet_start, show index, hide index, show detail and close.
            // The list is printed if the count is off.
            assertEquals(sent().toString(), 5, sent().size)
            // What reached the store is no longer kept on the device.
            val apiServer = FinAppClient.finAppConfig!!.finStoreConfigs.first().apiServer
            // Once uploaded, events are no longer queued locally for that server, so the query
            // returns null or empty.
            AppStart.idle(0) { eventRecorder.recorder.queryEvents(apiServer, 100).isNullOrEmpty() }
            assertTrue(eventRecorder.recorder.queryEvents(apiServer, 100).isNullOrEmpty())
        } finally {
            store.stop()
        }
    }

    @Test
    fun theStoresReportSettingsDecideWhichKindsAreKeptAndHowManyGoUpAtOnce() {
        val data = kotlin.io.path.createTempDirectory("appletstore").toFile()
        File(System.getProperty("stubs.dir"), "appletstore/data").copyRecursively(data)
        // Only page_show is reportable here, and the count threshold is 2. Traced: applet_start is
        // not kept, the first page_show stays on the device, and the second brings the count to 2,
        // so both go up together.
        File(data, "report.json").writeText("{\"reportable\": true, \"reportInterval\": 43200, \"reportCountThreshold\": 2, \"reportMsgSizeThreshold\": 10, \"reportMsgTypes\": [\"page_show\"]}")
        // The store listens on the port of the applet.store.url property and serves the temporary
        // copy.
        val store = AppletStore.start(java.net.URI(System.getProperty("applet.store.url")).port, data.toPath())
        try {
            AppletStart.initAndBindTheRuntimesService()
            val apiServer = FinAppClient.finAppConfig!!.finStoreConfigs.first().apiServer
            val kept = { eventRecorder.recorder.queryEvents(apiServer, 100).orEmpty().map { it.type } }
            val screen = AppletStart.startBehindTheCheck("fa0001")
            // One page view is kept on the device until a second one makes the count.
            AppStart.idle(0) { kept() == listOf("page_show") }
            // With only one event kept, nothing has been uploaded yet.
            assertTrue(store.events().isEmpty())
            screen.host.getPageManager()!!.navigateTo("pages/detail/detail?id=7")
            AppStart.idle(0) { store.events().size == 2 }
            assertEquals(listOf("page_show pages/index/index", "page_show pages/detail/detail"), store.events().map { it.kind() })
        } finally {
            store.stop()
            data.deleteRecursively()
        }
    }

    @Test
    fun theScopeScreenListsAUsedAppletsScopesAndASwitchedScopeIsKeptAndHeardByTheApplet() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val applet = AppletStart.startBehindTheCheck("fa0001")
            // The applet was allowed the camera and the microphone earlier; it listens for changes of its scopes.
            val appletsScopes = AppletScopeManager(applet, "fa0001")
            // The scopes are stored before the scope screen opens, so its row lists them.
            appletsScopes.updateAppletScope(AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW))
            appletsScopes.updateAppletScope(AppletScopeBean("scope.record", AppletScopeBean.Status.ALLOW))
            val heard = mutableListOf<AppletScopeBean>()
            // Only the camera change is expected on this listener; the record scope is never
            // switched.
            appletsScopes.registerScopeChange(object : AppletScopeManager.AppletScopeListener {
                override fun onScopeChanged(scopeBean: AppletScopeBean) { heard.add(scopeBean) }
            })

            val manage = Robolectric.buildActivity(AppletScopeManageActivity::class.java).setup().get()
            // Row 0 is fa0001, the used applet whose name and allowed scopes are checked below.
            val row = manage.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
            assertEquals("Puzzle Garden", row.findViewById<TextView>(R.id.tvName).text.toString())
            // The scope names are joined with "、".
            assertEquals("Camera、Microphone", row.findViewById<TextView>(R.id.tvScope).text.toString())
            row.performClick()
            // Clicking the row starts the settings screen; its intent, taken from the next started
            // activity, builds it here.
            val settings = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, AppStart.nextStarted()).setup().get()
            val rows = settings.findViewById<RecyclerView>(R.id.recyclerView)
            val camera = (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tvDesc).text.toString() == "Camera" }.findViewById<SwitchCompat>(R.id.scopeSwitch)
            assertTrue(camera.isChecked)
            // The switch is on, so the click turns the camera to DISALLOW.
            camera.performClick()

            AppStart.idle(0) { heard.isNotEmpty() }
            assertEquals("scope.camera" to AppletScopeBean.Status.DISALLOW, heard.single().scope to heard.single().status)
            // Fresh managers read what was stored, which proves the change persisted and left
            // scope.record allowed.
            assertTrue(AppletScopeManager(applet, "fa0001").getAppletScopeList(false).single { it.scope == "scope.camera" }.isDisallow)
            assertTrue(AppletScopeManager(applet, "fa0001").getAppletScopeList(false).single { it.scope == "scope.record" }.isAllow)
        } finally {
            store.stop()
        }
    }

    @Test
    fun removingAUsedAppletDeletesItsFilesStoresScopesAndCookiesAndClearingRemovesEveryApplet() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val app = RuntimeEnvironment.getApplication()
            val applet = AppletStart.startBehindTheCheck("fa0001")
            // The applet's screen is destroyed before it is removed.
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(applet)
            val manager = FinAppClient.finAppManager!!
            AppletScopeManager(app, "fa0001").updateAppletScope(AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW))
            // Cookies as the applets' requests keep them (by applet id); another applet's stay.
            val cookies = app.getSharedPreferences("fin_applet_cookies", 0)
            // Cookie keys have the form "appletId|host|name"; only keys starting with fa0001 are
            // expected to go.
            cookies.edit().putString("fa0001|127.0.0.1|sid", "a").putString("fg0001|127.0.0.1|sid", "b").commit()
            val root = File(StorageUtil.getRootDirPath(app))
            // Every file under the runtime's root whose path contains the applet id.
            val files = { root.walk().filter { it.isFile && it.path.contains("fa0001") }.toList() }
            assertTrue(files().isNotEmpty())
            assertTrue(manager.isUsedApplet("fa0001"))

            manager.removeUsedApplet("fa0001")
            assertEquals(emptyList<File>(), files())
            // Removal also clears the used-applet mark, the used list and the stored release info.
            assertTrue(!manager.isUsedApplet("fa0001") && manager.getUsedApplets().isEmpty() && manager.getApplet("fa0001", FinAppletType.RELEASE) == null)
            assertTrue(AppletScopeManager(app, "fa0001").getAppletScopeList(false).isEmpty())
            assertEquals(setOf("fg0001|127.0.0.1|sid"), cookies.all.keys)

            manager.clearApplets()
            // Clearing deletes the root folder itself and every cookie.
            assertTrue(!root.exists() && cookies.all.isEmpty())
        } finally {
            store.stop()
        }
    }

    @Test
    fun aNewerVersionAndAGrayReleaseForThisDeviceAreFoundDownloadedAndUnzippedAtTheNextStarts() {
        val data = kotlin.io.path.createTempDirectory("appletstore").toFile()
        File(System.getProperty("stubs.dir"), "appletstore/data").copyRecursively(data)
        val store = AppletStore.start(java.net.URI(System.getProperty("applet.store.url")).port, data.toPath())
        try {
            AppletStart.initAndBindTheRuntimesService()
            // Counts package downloads at the store. Starting 1.0.0 and then 1.1.0 gives 2.
            val downloads = { store.requests().count { it.path.startsWith("runtime/applet/package/") } }
            val first = AppletStart.startBehindTheCheck("fa0001")
            assertEquals("Puzzle Garden", (first.host.getCurrentPage() as FullscreenPageView).navigationBar.getTitle())
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first)

            // The store publishes version 1.1.0, whose first page has another title.
            val folder = File(data, "applets/fa0001")
            // The running store is expected to serve the edited files at the next start, with no
            // restart.
            File(folder, "info.json").writeText(File(folder, "info.json").readText().replace("\"1.0.0\"", "\"1.1.0\""))
            File(folder, "app.json").writeText(File(folder, "app.json").readText().replace("\"Puzzle Garden\"", "\"Puzzle Garden 1.1\""))
            val second = AppletStart.startBehindTheCheck("fa0001")
            assertEquals(2, downloads())
            assertEquals("Puzzle Garden 1.1", (second.host.getCurrentPage() as FullscreenPageView).navigationBar.getTitle())
            assertEquals("1.1.0", FinAppClient.finAppManager!!.getApplet("fa0001", FinAppletType.RELEASE)!!.version)
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(second)

            // A gray release 1.2.0 for this device's model: the next start gets it.
            val gray = File(folder, "gray").apply { mkdirs() }
            // The gray folder gets a copy of every release file.
            folder.listFiles()!!.filter { it.name != "gray" }.forEach { it.copyRecursively(File(gray, it.name)) }
            // A grayRule matching this device's Build.MODEL is inserted as the first key, so this
            // device qualifies.
            File(gray, "info.json").writeText(File(gray, "info.json").readText().replace("\"1.1.0\"", "\"1.2.0\"")
                .replaceFirst("{", "{\"grayRule\": {\"phoneModels\": \"${android.os.Build.MODEL}\"},"))
            // "Puzzle Garden 1.1" becomes "Puzzle Garden 1.2 gray", the title checked at the third
            // start.
            File(gray, "app.json").writeText(File(gray, "app.json").readText().replace("1.1\"", "1.2 gray\""))
            val third = AppletStart.startBehindTheCheck("fa0001")
            assertEquals("Puzzle Garden 1.2 gray", (third.host.getCurrentPage() as FullscreenPageView).navigationBar.getTitle())
            // The launched info is marked as a gray version.
            assertTrue(third.host.finAppInfo.isGrayVersion)
        } finally {
            store.stop()
            data.deleteRecursively()
        }
    }
}
