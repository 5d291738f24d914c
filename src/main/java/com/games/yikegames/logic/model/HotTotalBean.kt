/*
 * Pairs a list of HotBean entries with a total that defaults to 0 and is set independently of the
 * list size.
 */
package com.games.yikegames.logic.model

data class HotTotalBean(var lists:List<HotBean>, var total:Int = 0)
