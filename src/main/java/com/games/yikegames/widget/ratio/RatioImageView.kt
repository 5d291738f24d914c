package com.games.yikegames.widget.ratio

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView held to the width:height ratio set in the layout (see RatioDatum).
 */
class RatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val datum: RatioDatum
    private val widthRatio: Float
    private val heightRatio: Float

    init {
        val (d, w, h) = RatioDatum.read(context, attrs)
        datum = d
        widthRatio = w
        heightRatio = h
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (w, h) = datum.measureSpecs(widthMeasureSpec, heightMeasureSpec, widthRatio, heightRatio)
        super.onMeasure(w, h)
    }
}
