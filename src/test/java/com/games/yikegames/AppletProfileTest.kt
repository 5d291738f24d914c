/*
 * Drives an applet's service-script calls through AppletStart.launched, whose service hands back a
 * call id from send and that call's JSON reply from answer. Scope and permission prompts are found
 * as Robolectric's latest AlertDialog and answered with its buttons. Location fixes come from the
 * shadow LocationManager, with fine location granted and the GPS provider enabled first. Order
 * matters: each call is sent first, then its dialog is awaited and answered, and only then is a
 * fix simulated, so the pending request is there to receive it.
 */
package com.games.yikegames

import android.content.DialogInterface
import android.app.AlertDialog
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import com.syvonix.lib.applet.service.AppService
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** An applet's calls of the user's profile, its location and its game's fonts and config, as its service script makes them. */
@RunWith(RobolectricTestRunner::class)
class AppletProfileTest {

    @Test
    fun theUserProfileIsAskedForInTheScopeDialogEachTimeAndGoesToTheHostAppsHandler() = AppletStart.launched { host, service ->
        fun asked(): Pair<Int, AlertDialog> {
            // The returned id is kept so the reply to this particular call can be read after the
            // dialog is answered.
            val call = service.send("getUserProfile")
            // The prompt appears only after the request has been handled, so the test waits for a
            // showing AlertDialog before taking it.
            AppStart.idle(0) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            return call to ShadowDialog.getLatestDialog() as AlertDialog
        }
        val (denied, dialog) = asked()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Refusing fails the call with "auth deny" and stores DISALLOW for scope.userInfo, which a
        // fresh AppletScopeManager for the same applet id then reads back.
        assertEquals("getUserProfile:fail auth deny", service.answer(denied).getString("errMsg"))
        val scopes = AppletScopeManager(host.activity, "fa0001")
        assertEquals(AppletScopeBean.Status.DISALLOW, scopes.getAppletScopeList(false).single { it.scope == "scope.userInfo" }.status)
        // Asked again despite the stored refusal; allowed, it goes on to the host app's handler, which this app names none of.
        val (allowed, again) = asked()
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once allowed, the call moves on to the host's profile handler and comes back with "fail
        // not implemented".
        assertEquals("getUserProfile:fail not implemented", service.answer(allowed).getString("errMsg"))
    }

    @Test
    fun locationUpdatesFromTheSystemProviderReachTheAppletUntilStopped() = AppletStart.launched { host, service ->
        val app = RuntimeEnvironment.getApplication()
        // The permission and the enabled provider are set before any call, so the location calls
        // find both ready.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val device = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun allowed(call: Int): Int {
            AppStart.idle(0) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle() // the dialog's answer runs from the main queue
            return call
        }
        // One fix in the map services' coordinates (GCJ02): a point in China comes offset by a few hundred metres.
        val once = allowed(service.send("getLocation", "{\"type\":\"gcj02\"}"))
        // This fix is simulated only after the dialog is answered, so it reaches the request that
        // is waiting.
        shadowOf(device).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5 })
        val offset = service.answer(once)
        // Worked numbers: 31.25 comes back near 31.248 and 121.5 near 121.504, each within 0.001.
        assertEquals(31.248, offset.getDouble("latitude"), 0.001)
        assertEquals(121.504, offset.getDouble("longitude"), 0.001)

        // Continuous updates go through the same dialog; after ":ok" the host reports that it is
        // using location.
        assertTrue(service.answer(allowed(service.send("startLocationUpdate"))).getString("errMsg").endsWith(":ok"))
        assertTrue(host.isUsingLocation)
        shadowOf(device).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5; accuracy = 8f })
        // Each fix is pushed into the service webview as a subscribeHandler('onLocationChange',
        // ...) script, so the test waits until that is the last script evaluated.
        AppStart.idle(0) { shadowOf(service.webView.platform).lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('onLocationChange',") }
        // The JSON fix sits between the first comma and the last comma of that script. No gcj02
        // type was asked for here, so the raw coordinates come back unchanged.
        val fix = JSONObject(shadowOf(service.webView.platform).lastEvaluatedJavascript.substringAfter(",").substringBeforeLast(","))
        assertEquals(31.25 to 121.5, fix.getDouble("latitude") to fix.getDouble("longitude"))

        assertTrue(service.answer(service.send("stopLocationUpdate")).getString("errMsg").endsWith(":ok"))
        assertFalse(host.isUsingLocation)
        // A second stop fails with "not enabled", which shows that the first stop cleared the
        // update state.
        assertEquals("stopLocationUpdate:fail location update not enabled", service.answer(service.send("stopLocationUpdate")).getString("errMsg"))

        // In the background too: the location service runs in the foreground, shown by its notification.
        assertTrue(service.answer(allowed(service.send("startLocationUpdateBackground"))).getString("errMsg").endsWith(":ok"))
        // Started-service intents are drained until the foreground location service's intent turns
        // up.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == FinAppLocationForegroundService::class.java.name }
        // The service is built from that same intent and given a start command, so it posts its
        // foreground notification.
        val running = Robolectric.buildService(FinAppLocationForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(running).lastForegroundNotification)
    }
}
