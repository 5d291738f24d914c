package com.games.yikegames.logic.model

/**
 * One video of the video feed. VideoAdapter (Java) reads url as a field.
 */
data class VideoBean(@JvmField var url: String = "")
