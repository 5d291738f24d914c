package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.AppletIpcLauncher
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.NetworkUtils2
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.ActivityScopedHolder
import java.lang.ref.WeakReference

/**
 * The screen an applet runs in, in the applet process: it takes the applet's info and the SDK's
 * set-up from the start's intent; a start that failed before shows its error page.
 */
open class FinAppHomeActivity : AppCompatActivity() {

    lateinit var finAppInfo: FinAppInfo
        private set

    /** The applet's host in this screen. */
    lateinit var host: AppHost
        private set

    /** The running applet's service (once it is made). */
    val appService get() = host.appService!!

    val appId: String? get() = if (::finAppInfo.isInitialized) finAppInfo.appId else null

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra(EXTRA_APP_ID) == appId) finish()
        }
    }

    /** The device's connectivity changes: the applet's loader tells its service. */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isInitialStickyBroadcast && ::host.isInitialized) {
                host.loader.onNetworkStatusChange(NetworkUtils.isNetworkConnected(context), NetworkUtils2.getNetworkType(context) ?: "none")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        synchronized(alive) { alive.add(WeakReference(this)) }
        finAppInfo = gSon.fromJson(intent.getStringExtra(AppletIpcLauncher.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        gSon.fromJson(intent.getStringExtra(AppletIpcLauncher.EXTRA_FIN_APP_CONFIG), FinAppConfig::class.java)
            ?.let { FinAppEnv.init(application, it) }
        val filter = IntentFilter(ACTION_FINISH)
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(finishReceiver, filter)
        @Suppress("DEPRECATION")
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        setContentView(R.layout.fin_applet_activity_home)
        val error = intent.getStringExtra(AppletIpcLauncher.EXTRA_ERROR)?.let { gSon.fromJson(it, Error::class.java) }
        host = AppHost(this, finAppInfo, error)
        if (error != null) host.showStartError(error) else host.load()
    }

    /** The applet's lifecycle in this screen (its host's registry). */
    val lifecycleRegistry get() = host.lifecycleRegistry

    /** The applet's host, once the screen has made it. */
    fun appHost(): AppHost? = if (::host.isInitialized) host else null

    /** The applet's host (the screen makes it when it's created). */
    val appHost: AppHost get() = host

    /** The running applet's parts (its set-up, its pages' listener). */
    fun getAppletRuntime(): AppletRuntime = host.appletRuntime()

    /** The running applet's context (its info, open time, performance entries). */
    fun getFinAppContext(): FinContext = host.getFinContext()

    /** The error page's texts: the failure's title and message. */
    fun showError(error: Error) {
        findViewById<TextView>(R.id.fin_applet_error_title)!!.text = error.title.orEmpty().ifEmpty { finAppInfo.appTitle.orEmpty() }
        findViewById<TextView>(R.id.fin_applet_error_message)!!.text = error.message
    }

    /** The applet's loader hears the screen's new intents (NFC's tags); its lifecycle it hears through the host. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (::host.isInitialized) host.loader.onNewIntent(intent)
    }

    /** A screen an API of the applet started answered: the loader hands the result to that API. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (::host.isInitialized) host.loader.onActivityResult(requestCode, resultCode, data, null)
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(finishReceiver) }
        runCatching { unregisterReceiver(networkReceiver) }
        if (::host.isInitialized) {
            host.recordAppletClose()
        }
        synchronized(alive) { alive.removeAll { it.get() == null || it.get() === this } }
        super.onDestroy()
        // Each per-screen value (its managers, registries) holds the screen, so the weak keys alone would never let it go.
        ActivityScopedHolder.releaseAll(this)
    }

    /** Brings this applet's task to the front. */
    fun moveTaskToFront() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.moveTaskToFront(taskId, 0)
    }

    companion object {
        private const val ACTION_FINISH = "com.syvonix.lib.applet.action.FINISH_APPLET"
        private const val EXTRA_APP_ID = "appId"
        private val alive = mutableListOf<WeakReference<FinAppHomeActivity>>()

        /** The applet screens not destroyed yet, oldest first. */
        fun alive(): List<FinAppHomeActivity> = synchronized(alive) { alive.mapNotNull { it.get() } }

        /** The one created last that is not destroyed yet. */
        fun lastAlive(): FinAppHomeActivity? = alive().lastOrNull()

        /** The broadcast that finishes the applet [appId]'s screen, in whatever process it runs. */
        fun finishIntent(context: Context, appId: String): Intent =
            Intent(ACTION_FINISH).setPackage(context.packageName).putExtra(EXTRA_APP_ID, appId)
    }
}
