package com.syvonix.lib.applet.client

/** The SDK's set-up: the applet stores and the signed-in user. */
class FinAppConfig private constructor(
    val finStoreConfigs: List<FinStoreConfig>,
    val userId: String
) {

    class Builder {
        private var finStoreConfigs: List<FinStoreConfig> = emptyList()
        private var userId = ""

        fun setFinStoreConfigs(configs: List<FinStoreConfig>): Builder = apply { finStoreConfigs = configs }

        fun setUserId(userId: String): Builder = apply { this.userId = userId }

        fun build(): FinAppConfig = FinAppConfig(finStoreConfigs, userId)
    }
}
