package com.games.yikegames.logic.model

/**
 * Recommended games; a null list leaves the stored recommendations as they are.
 */
data class RecommBean(var list: MutableList<GoodsBean>? = null)

// game/getRecommend answers in the same shape as game/getRecGames
typealias RecommendBean = RecommBean

// game/getWidget answers with games
typealias WidgetBean = GoodsBean
