package com.games.yikegames.logic.model

/**
 * The app config from game/config, saved whole by AppStorage.saveAppConfig. app_adv_param holds
 * the ad settings, app_config picks the start mode (type "2" opens app_id as a mini program).
 */
data class ConfigBean(
    var uid: String? = null,
    var uuid: String? = null,
    var share_content: String? = null,
    var retain_switch: String? = null,
    var app_btn_gg: String? = null,
    var app_btn_fb: String? = null,
    // Ad row indexes joined with "|"
    var app_adv_flag: String? = null,
    var app_adv_param: CustomAppParams? = null,
    var app_config: AppConfig? = null,
    var fin_config: FinConfigBean? = null,
    var innner_version_control: VersionControlBean? = null,
    var google_goods_list: List<GoogleGoods>? = null,
    // The splash image, downloaded by the main screen and shown by the splash on the next start.
    var splash_image: String? = null,
) {
    data class AppConfig(
        var type: String? = null,
        var app_id: String? = null,
        var h5_detail_url: String? = null,
        var support_plugin_net: String? = null,
    )

    data class GoogleGoods(var goods_id: String? = null)
}
