/*
 * Mutable record of an integer id with a name and cover that may be null.
 */
package com.games.yikegames.logic.model

data class HotKeyBean(var id:Int, var name:String?, var cover:String?)
