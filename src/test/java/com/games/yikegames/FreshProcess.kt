package com.games.yikegames

import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.core.LiveEventBusCore
import com.jeremyliao.liveeventbus.utils.AppUtils
import com.onesignal.OneSignal
import com.onesignal.internal.OneSignalImp
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test gets a new Application, as a new process would, but LiveEventBus, Glide, OneSignal, the
 * applet runtime's StoreManager and its list of running applets are singletons that would keep the first test's: before each Application
 * is made, they start over, so the app's start registers its observers and listeners and Glide takes the
 * new Application as on a device.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Glide.tearDown()
        field(StoreManager::class.java, "instance").set(null, null)
        // The host process's list of running applets' hosts starts empty (an earlier test's applets ran in processes now gone).
        FinAppAIDLService.callbacks.run { (0 until beginBroadcast()).map { getBroadcastItem(it) }.also { finishBroadcast() }.forEach { unregister(it) } }
        // The bus is made with the first Application; before that there is nothing to clear.
        if (!started) return Unit.also { started = true }
        (field(LiveEventBusCore::class.java, "bus").get(LiveEventBusCore.get()) as MutableMap<*, *>).clear()
        field(AppUtils::class.java, "sApplication").set(null, null)
        val oneSignal = field(OneSignal::class.java, "oneSignal\$delegate").get(null) as Lazy<*>
        if (oneSignal.isInitialized()) field(oneSignal.javaClass, "_value").set(oneSignal, OneSignalImp())
    }

    private companion object {
        var started = false
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
}
