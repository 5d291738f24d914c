package com.games.yikegames

import android.content.Intent
import android.net.Uri
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.api.nfc.NfcDispatchActivity
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.performance.PerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Proxy

/** The host app's side of the runtime: an NFC tag that opens an applet, and a running applet's performance entries. */
@RunWith(RobolectricTestRunner::class)
class AppletHostAppTest {

    @Test
    fun aTagWhoseRecordIsARouterUrlOpensItsAppletThroughTheSdksChecks() {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val app = RuntimeEnvironment.getApplication()
            val url = "yikegames-applet://applet?appId=fa0001&path=pages/index/index"
            // The device's NFC service reads the tag (an NDEF tag, tech 6) and dispatches its URI to the activity whose filter takes it.
            val message = NdefMessage(NdefRecord.createUri(url))
            val reader = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, _ ->
                when (method.name) {
                    "isNdef", "isPresent", "isTagUpToDate" -> true
                    "ndefRead" -> message
                    else -> null
                }
            } as INfcTag
            val discovered = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url))
            val target = app.packageManager.queryIntentActivities(discovered, 0).single().activityInfo
            assertEquals(NfcDispatchActivity::class.java.name, target.name)
            val tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(6), arrayOf(Bundle()), 1, 0L, reader)
            tag.setConnectedTechnology(6) // the tag's side of connect(), which Robolectric's tag technology leaves out
            discovered.setClassName(app, target.name).putExtra(NfcAdapter.EXTRA_TAG, tag)
            val nfc = Robolectric.buildActivity(NfcDispatchActivity::class.java, discovered).setup().get()
            assertTrue(nfc.isFinishing)

            // The runtime starts the applet; the store refuses the SDK key, the error page shows.
            val open = generateSequence { AppStart.nextStarted() }.first { it.component?.className == FinAppHomeActivity::class.java.name }
            val screen = Robolectric.buildActivity(FinAppHomeActivity::class.java, open).setup().get()
            assertEquals("fa0001", screen.appId)
            assertEquals(screen.getString(R.string.fin_applet_sdk_init_fail), screen.findViewById<TextView>(R.id.fin_applet_error_message).text.toString())
        } finally {
            store.stop()
        }
    }

    @Test
    fun theHostAppHearsAddsAndListsARunningAppletsPerformanceEntries() = AppletStart.launched { host, service ->
        // The SDK's set-up and the applet's downloads were logged.
        assertTrue(ShadowLog.getLogsForTag("sdkInit").any { it.msg.startsWith("{\"finStoreConfigs\":[{") })
        assertTrue(ShadowLog.getLogsForTag("download").any { it.msg.startsWith("[appId=${host.appId}] download success") })

        val manager = PerformanceManager.getInstance(host.appId)
        val heard = mutableListOf<String>()
        manager.addPerformanceListener(listOf("custom")) { entries -> entries.forEach { heard.add(it.name) } }
        // The applet's own entry reaches the host app's listener.
        service.send("addPerformance", """{"performances":[{"entryType":"custom","name":"levelLoaded","duration":12,"startTime":1}]}""")
        AppStart.idle(0) { heard.isNotEmpty() }
        assertEquals(listOf("levelLoaded"), heard)
        // One the host app adds goes to the applet's entries, and back to the listener.
        manager.addPerformance(Performance("custom", "fromHost"))
        AppStart.idle(0) { heard.size == 2 }
        assertEquals(listOf("levelLoaded", "fromHost"), heard)

        var listed: List<Performance>? = null
        var refused: Int? = null
        val answer = { result: (FinCallback<List<Performance>>) -> Unit ->
            result(object : FinCallback<List<Performance>> {
                override fun onSuccess(result: List<Performance>?) { listed = result }
                override fun onError(code: Int, message: String?) { refused = code }
                override fun onProgress(progress: Int, message: String?) {}
            })
        }
        answer { manager.getPerformanceList(it) }
        AppStart.idle(0) { listed != null }
        assertTrue(listed!!.map { it.name }.containsAll(listOf("levelLoaded", "fromHost")))
        // No applet of that id runs: the list is refused.
        answer { PerformanceManager.getInstance("fa9999").getPerformanceList(it) }
        assertEquals(-1, refused)
    }
}
