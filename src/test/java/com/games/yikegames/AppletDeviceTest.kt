package com.games.yikegames

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An applet's calls of the runtime's device, share and host-app APIs, as its service script makes them through its bridge. */
@RunWith(RobolectricTestRunner::class)
class AppletDeviceTest {

    private var id = 100

    /** The API [name] called by the service with [params]; its answer as the runtime sends it back to the script. */
    private fun AppService.call(name: String, params: String = "{}"): JSONObject {
        val callbackId = ++id
        val prefix = "ServiceJSBridge.invokeCallbackHandler($callbackId,"
        bridge.call(name, params, callbackId.toString())
        AppStart.idle(0) { shadowOf(webView).lastEvaluatedJavascript.orEmpty().startsWith(prefix) }
        return JSONObject(shadowOf(webView).lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")"))
    }

    private fun launched(test: (AppHost, AppService) -> Unit) {
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            test(host, host.appService!!)
        } finally {
            store.stop()
        }
    }

    @Test
    fun shareTheShareMenuSuperviseInfoStoreConfigAndDomainParamsAnswerTheApplet() = launched { host, service ->
        val page = host.getCurrentPage()!!.pageCore
        assertEquals("showShareMenu:ok", service.call("showShareMenu").getString("errMsg"))
        assertTrue(page.showForwardMenuByAppletApi)
        // Hiding only the timeline leaves the forward item; hiding with no menus hides both.
        service.call("hideShareMenu", "{\"menus\":[\"shareTimeline\"]}")
        assertTrue(page.showForwardMenuByAppletApi)
        service.call("hideShareMenu", "{\"menus\":[\"nothing\"]}")
        assertFalse(page.showForwardMenuByAppletApi)

        // The share goes through the host app's process to its applet handler.
        assertEquals("shareAppMessage:ok", service.call("shareAppMessage", "{\"title\":\"Play\",\"imageUrl\":\"http://127.0.0.1/a.png\"}").getString("errMsg"))
        assertEquals("shareAppMessage:fail", service.call("shareAppMessage").getString("errMsg"))
        assertTrue(service.call("shareAppMessage", "{\"isCheck\":true}").getBoolean("cancel"))

        val store = service.call("getFinstoreConfig")
        assertEquals(System.getProperty("applet.store.url"), store.getString("apiServer"))

        val supervise = service.call("getSuperviseInfo")
        assertEquals(RuntimeEnvironment.getApplication().packageName, supervise.getString("packageName"))
        assertEquals(android.os.Build.VERSION.RELEASE, supervise.getString("osVersion"))

        val params = service.call("getNonBusinessDomainHtmlParams")
        assertEquals(host.finAppInfo.appTitle, params.getString("appName"))
        assertFalse(params.has("url"))
    }
}
