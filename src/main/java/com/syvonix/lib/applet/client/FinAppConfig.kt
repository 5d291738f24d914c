package com.syvonix.lib.applet.client

/**
 * The SDK's set-up: the applet stores, the signed-in user, and what the runtime may do. It goes
 * as JSON with each applet start to the applet's process.
 */
class FinAppConfig private constructor(
    val finStoreConfigs: List<FinStoreConfig>,
    var userId: String
) {
    var channel: String? = null
    var phone: String? = null
    var memberUserId: String? = null

    /** Applets don't start on older Android than this. */
    val minAndroidSdkVersion: Int = 21

    /** The key the SDK's licence is bound to; none is made for this app. */
    val finkey: String? = null

    /** Told when the applet server refuses the SDK's key. */
    val initConfigVerifyHandler: InitConfigVerifyHandler? = null

    /** The word the runtime's messages use for an applet. */
    val appletText: String? = null

    val productIdentification: String? = null

    val isDisableTbs: Boolean = false

    /** The X5 core comes from the host's own address ([tbsCoreUrl], one file per CPU) instead of the X5 SDK's download. */
    var isUseLocalTbsCore: Boolean = false
    var tbsCoreUrl: String = ""

    /** Native views may be drawn beneath the page web views (hole rendering); not for this app. */
    val isEnableHoleRender: Boolean = false

    /** The applet's own connections (requests, WebSockets) accept any server certificate. */
    val isIgnoreWebviewCertAuth: Boolean = false
    /** Applets may not read the device's supervision info (getSuperviseInfo). */
    val isDisableGetSuperviseInfo: Boolean = false

    /** Debug runs of games: debugger port, FPS and console on. */
    val isDebugMode: Boolean = false

    /** The runtime's own screens: theme (0 light, 1 dark, 2 the system's) and orientation (-3: none set). */
    val uiConfig: UIConfig = UIConfig()

    class UIConfig {
        var themeStyle: Int = 0
        var commonUISupportOrientation: Int = -3
        /** The applet's screen as a floating window of its own size; none is set for this app. */
        var floatWindowConfig: FloatWindowConfig? = null
    }

    /** A floating applet window: whether it floats, and its size in pixels. */
    class FloatWindowConfig(var floatMode: Boolean, var width: Int, var height: Int)

    /** The host app's hooks for applets' scopes (by class name, or set in code); none is set for this app. */
    val scopeSettingHandlerClass: String? = null
    val scopeStatusChangeHandlerClass: String? = null
    /** The host app's IUserProfileHandler (by class name) that answers getUserProfile; none is set for this app. */
    val userProfileHandlerClass: String? = null
    /** The host app's live components (ILivePlayer, ILivePusher) by class name, under "live-player" and "live-pusher"; none is set for this app. */
    var componentClassNames: Map<String, String>? = null
    @Transient
    val authRequestHandler: com.syvonix.lib.applet.sdk.api.IAuthRequestHandler? = null
    @Transient
    val authResultHandler: com.syvonix.lib.applet.sdk.api.IAuthResultHandler? = null

    /** The key, secret and signature of the default (first) store, for applets from local files. */
    val sdkKey: String get() = finStoreConfigs.firstOrNull()?.sdkKey.orEmpty()
    val sdkSecret: String get() = finStoreConfigs.firstOrNull()?.sdkSecret.orEmpty()
    val apiPrefix: String get() = finStoreConfigs.firstOrNull()?.apiPrefix.orEmpty()
    val sdkFingerprint: String get() = finStoreConfigs.firstOrNull()?.fingerprint.orEmpty()

    /** Hears the applet server's refusal of the SDK's key for a store. */
    fun interface InitConfigVerifyHandler {
        fun onVerifyFailed(storeConfig: FinStoreConfig, code: Int, message: String?)
    }

    class Builder {
        private var finStoreConfigs: List<FinStoreConfig> = emptyList()
        private var userId = ""

        fun setFinStoreConfigs(configs: List<FinStoreConfig>): Builder = apply { finStoreConfigs = configs }

        fun setUserId(userId: String): Builder = apply { this.userId = userId }

        fun build(): FinAppConfig = FinAppConfig(finStoreConfigs, userId)
    }
}
