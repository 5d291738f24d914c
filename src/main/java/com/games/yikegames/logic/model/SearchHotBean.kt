/*
 * Holds the hot search keywords; stays null when none are sent.
 */
package com.games.yikegames.logic.model

data class SearchHotBean(var hotKey: List<HotKeyBean>? = null)
