package com.games.yikegames

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.EditText
import app.session.AppStorage
import app.util.TopOnAdManager
import com.applovin.mediation.ads.MaxInterstitialAd
import com.games.yikegames.ui.activity.AdActivity
import com.games.yikegames.ui.activity.PayActivity
import com.games.yikegames.ui.login.activity.EmailLoginActivity
import com.games.yikegames.ui.login.activity.LoginActivity
import com.syvonix.lib.applet.client.ExtensionApiResultActivity
import com.games.yikegames.uitl.MiniProgramHelper
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import stubs.device.AdNetwork

/** An applet's calls of the runtime's device, share and host-app APIs, as its service script makes them through its bridge. */
@RunWith(RobolectricTestRunner::class)
class AppletDeviceTest {

    /** The API [name] called by the service with [params]; its answer as the runtime sends it back to the script. */
    private fun AppService.call(name: String, params: String = "{}"): JSONObject = answer(send(name, params))

    /** The screen an app's API opened for its result, through the host process's result screen. */
    private fun openedForResult(): Pair<Activity, Intent> {
        val proxy = Robolectric.buildActivity(ExtensionApiResultActivity::class.java,
            AppStart.started { it.component?.className == ExtensionApiResultActivity::class.java.name }).setup().get()
        return proxy to shadowOf(proxy).nextStartedActivityForResult.intent
    }

    @Test
    fun theAppsOwnApisSignInPayAndShowAdsThroughTheirScreensAndAnswerTheApplet() {
        val server = AppStart.server()
        try {
            AppStart.launch() // the app's own screen, from which its applets start
            MiniProgramHelper.init(RuntimeEnvironment.getApplication()) // the applet process's start registers the app's hooks
            AppletStart.launched { host, service ->
                // Ads: none is ready until the network fills one; shown, the ad screen's result answers the applet.
                val ad = """{"adStyle":"Interstitial","adId":"m1"}"""
                assertEquals("m1", service.call("showAd", ad).getString("result"))
                val load = service.send("loadAd", ad)
                AppStart.idle(2)
                AdNetwork.fill(AdNetwork.adOf(TopOnAdManager, MaxInterstitialAd::class.java), "UnityAds")
                assertEquals(0, service.answer(load).getInt("code"))
                val show = service.send("showAd", ad)
                val (forAd, adIntent) = openedForResult()
                val adScreen = Robolectric.buildActivity(AdActivity::class.java, adIntent).setup().get()
                AppStart.idle(2)
                AdNetwork.close()
                AppStart.idle(10) { adScreen.isFinishing }
                shadowOf(forAd).receiveResult(adIntent, shadowOf(adScreen).resultCode, shadowOf(adScreen).resultIntent)
                assertEquals("m1", service.answer(show).getString("result"))

                // The capsule's more button goes to the app's capsule handler: the page's pull-down refresh stops.
                host.activity.findViewById<CapsuleView>(R.id.capsuleView).moreButton.performClick()
                assertFalse(host.getCurrentPage()!!.pageCore.finRefreshLayout.isRefreshEnabled)

                assertFalse(service.call("isLogin").getBoolean("isLogin"))
                // Sign-in: the app's sign-in screen; once the user signed in, its result answers the applet.
                val login = service.send("login")
                val (forLogin, signIn) = openedForResult()
                assertEquals(LoginActivity::class.java.name, signIn.component!!.className)
                val email = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
                email.findViewById<EditText>(R.id.et_email).setText("player@example.com")
                email.findViewById<EditText>(R.id.et_login_password).setText("secret12")
                email.findViewById<View>(R.id.btn_register).performClick()
                AppStart.idle { AppStorage.isLoggedIn() }
                shadowOf(forLogin).receiveResult(signIn, Activity.RESULT_CANCELED, null)
                assertEquals("Player One", service.answer(login).getString("name"))
                assertTrue(forLogin.isFinishing)

                // Pay: the server's order goes to the pay screen; no store here pays it, and the applet hears so.
                val order = service.send("createOrder", """{"goods_id":"gems_100","goods_name":"100 gems","goods_desc":"A bag of gems",
                    |"goods_category":"shop","goods_sub_category":"gems","num":1,"goods_price":0.99,"goods_type":1,"goods_pic":""}""".trimMargin())
                val (forPay, payIntent) = openedForResult()
                val pay = Robolectric.buildActivity(PayActivity::class.java, payIntent).setup().get()
                AppStart.idle(20) { pay.isFinishing }
                shadowOf(forPay).receiveResult(payIntent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
                assertEquals(-1, service.answer(order).getInt("code"))

                // Share: the system's chooser with the applet's text.
                service.call("share", """{"msg":"Come play"}""")
                val chooser = AppStart.started { it.action == Intent.ACTION_CHOOSER }
                assertEquals("Come play", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun nfcDiscoversTheTagTheDeviceHandsInAndTheAppletReadsIt() = AppletStart.launched { host, service ->
        // The device has NFC, switched on.
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(host.activity)).apply { setEnabled(true) }
        assertEquals("isSupportNFC:ok", service.call("isSupportNFC").getString("errMsg"))
        // Before a tag was discovered the tech calls fail with the code's own answer.
        assertEquals(13013, service.call("NFCConnect", "{\"tech\":\"NFC-A\"}").getInt("errCode"))

        assertEquals("startNFCDiscovery:ok", service.call("startNFCDiscovery").getString("errMsg"))
        assertSame(host.activity, adapter.enabledActivity)
        assertEquals(13021, service.call("startNFCDiscovery").getInt("errCode"))

        // The device's NFC service fills the dispatch's intent with the tag, which comes to the screen on top.
        val tag = Tag.createMockTag(byteArrayOf(4, 1, 2, 3), intArrayOf(1), arrayOf(Bundle().apply {
            putShort("sak", 8)
            putByteArray("atqa", byteArrayOf(0x44, 0))
        }), 0L)
        adapter.intent.send(host.activity, 0, Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val delivered = AppStart.started { it.action == NfcAdapter.ACTION_TAG_DISCOVERED }
        assertEquals(host.activity.javaClass.name, delivered.component!!.className)
        ReflectionHelpers.callInstanceMethod<Unit>(host.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, delivered))
        val sent = shadowOf(service.webView.platform).lastEvaluatedJavascript
        assertTrue(sent, sent.startsWith("ServiceJSBridge.subscribeHandler('onNFCDiscovered',"))
        val found = JSONObject(sent.substringAfter(",").substringBeforeLast(","))
        assertEquals("BAECAw==", found.getString("id"))
        assertEquals("NFC-A", found.getJSONArray("techs").getString(0))

        assertEquals(8, service.call("NFCGetSak").getInt("sak"))
        assertEquals("RAA=", service.call("NFCGetAtqa").getString("atqa"))
        assertEquals(13015, service.call("NFCConnect", "{\"tech\":\"NFC-B\"}").getInt("errCode"))
        assertFalse(service.call("isNFCTechConnected").getBoolean("connected"))

        assertEquals("stopNFCDiscovery:ok", service.call("stopNFCDiscovery").getString("errMsg"))
        assertSame(host.activity, adapter.disabledActivity)
    }

    @Test
    fun shareTheShareMenuSuperviseInfoStoreConfigAndDomainParamsAnswerTheApplet() = AppletStart.launched { host, service ->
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
