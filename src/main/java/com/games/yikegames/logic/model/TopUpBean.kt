package com.games.yikegames.logic.model

import java.io.Serializable

//充值返回的数据
data class TopUpBean(
    var img: String? = null,
    var width: String? = null,
    var height: String? = null,
    var keys: String? = null,
    var style: String? = null,
    var name: String? = null,
    var link: String? = null,
) : Serializable
