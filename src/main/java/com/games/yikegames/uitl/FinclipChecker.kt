package com.games.yikegames.uitl

import android.text.TextUtils
import com.games.yikegames.logic.model.GoodsBean

/**
 * Tells applet games from H5 games.
 */
object FinclipChecker {

    /** A game that carries an applet id runs in the applet SDK; any other is an H5 page. */
    fun isFinclipGame(goodsBean: GoodsBean?): Boolean = !TextUtils.isEmpty(goodsBean?.appId)
}
