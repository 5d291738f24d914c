package com.games.yikegames.logic.model

/**
 * A created order: mch_order_no and goods_id for Google Play, checkout_url for web checkout.
 */
data class OrderBean(
    var mch_order_no: String? = null,
    var goods_id: String? = null,
    var checkout_url: String? = null,
)
