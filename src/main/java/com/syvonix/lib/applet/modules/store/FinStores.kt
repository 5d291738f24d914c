package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/** The applet stores of the SDK's set-up, by their server's address; the first is the default. */
class FinStores(private val application: Application, private val finAppConfig: FinAppConfig) {

    private val stores: LinkedHashMap<String, FinStore> by lazy {
        LinkedHashMap<String, FinStore>().apply {
            finAppConfig.finStoreConfigs.forEach { put(it.apiServer, FinStore(application, finAppConfig, it)) }
        }
    }

    fun getFinStore(apiServer: String?): FinStore? = apiServer?.let { stores[it] }

    fun getDefaultFinStore(): FinStore? = stores.values.firstOrNull()

    fun getAllFinStores(): List<FinStore> = stores.values.toList()

    /** Each store's licence must allow as many stores as the set-up has. */
    fun isStoreCountValid(): Boolean = stores.values.all { it.licenseConfigManager.storeCountAllowed() >= stores.size }
}
