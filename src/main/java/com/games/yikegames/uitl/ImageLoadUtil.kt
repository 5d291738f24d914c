package com.games.yikegames.uitl

import android.widget.ImageView

/**
 * Another name some dialogs use for ImageLoader2's plain load.
 */
object ImageLoadUtil {
    fun loadPlain(view: ImageView, url: String?) = ImageLoader2.loadPlain(view, url)
}
