package com.games.yikegames.logic.model

/**
 * An order's state as game/queryOrder reports it; handed to the game as JSON.
 */
data class OrderQueryBean(
    var mch_order_no: String? = null,
    var goods_id: String? = null,
    var status: String? = null,
)
