package com.games.yikegames.logic.model

import java.io.Serializable

/**
 * An order to create (type 1 web checkout, 2 Google Play). It travels to PayActivity and back as
 * the "orderInfo" extra; gsOrderId takes the server's mch_order_no once the order exists. The
 * last three are set when a finished Google purchase is sent for checking.
 */
data class OrderRequestBean(
    var type: Int = 0,
    var mch_order_no: String? = "",
    var buy_num: Int = 1,
    var goods_id: String = "",
    var goods_name: String = "",
    var goods_category: String = "",
    var goods_sub_category: String = "",
    var goods_price: Float = 0f,
    var goods_type: Int = 1,
    var game_code: String = "",
    var goods_desc: String = "",
    var goods_pic: String = "",
    var lang: String = "",
    var purchase_token: String? = null,
    var order_id: String? = null,
    var original_json: String? = null,
    var gsOrderId: String = "",
) : Serializable
