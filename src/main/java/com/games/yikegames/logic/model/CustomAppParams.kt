package com.games.yikegames.logic.model

import app.config.GameCacheConfig

/**
 * Every field is a nullable var, so readers must handle null even where a default is given. The
 * four ad flags read GameCacheConfig each time an instance is built without that
 * argument, giving 1 or 0; durations, ignore_url and video_config start null.
 */
data class CustomAppParams(

    var admob_app_open:String? = "",

    var admob_banner_home:String? = "",

    var admob_banner_cate:String? = "",

    var admob_banner_detail_game: String? = "",

    var admob_interstitial_detail_game:String? = "",

    var admob_reward_detail_game:String? = "",

    var fb_app_open: String? = "",

    var fb_banner_home:String? = "",

    var fb_banner_cate:String? = "",

    var fb_banner_detail_game:String? = "",

    var fb_interstitial_detail_game:String? = "",

    var fb_reward_detail_game:String? = "",

    //全部
    var cate_all_index: Int? = 0,

    //排行榜
    var cate_rank_index: Int? = 1,

    var cate_default_style_ad_row: Int? = 3,

    var list_default_style_ad_row: Int? = 7,

    var cate_mini_style_ad_row: Int? = 0,

    //【mini】暂停后台是否关闭游戏
    var pause_finish_mini: Int? = 0,

    var cate_rank_ad_index: Int? = 5,

    //加载方式
    var load_style: Int? = 0,

    // 忽略问题游戏
    var ignore_url:List<String>? = null,

    var show_trigger_ad:Int? = if (GameCacheConfig.cacheEnabled) 1 else 0,

    // 执行不可触发时间
    var trigger_ad_duration: Long? = null,

    var show_app_ad:Int? = if (GameCacheConfig.googleMode) 1 else 0,

    // 首次启动展示onpen
    var first_app_open_ad: Int? = if (GameCacheConfig.paused) 1 else 0,

    // 是否展示onpen
    var show_app_open_ad: Int? = if (GameCacheConfig.ready) 1 else 0,

    // 执行不可触发时间
    var app_open_duration: Long? = null,

    var video_config: VideoCateBean? = null
)
