package com.games.yikegames.widget.ratio

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView held to a width:height ratio (see RatioDatum), set in the layout or by setRatio.
 */
class RatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var datum: RatioDatum
    private var widthRatio: Float
    private var heightRatio: Float

    init {
        val (d, w, h) = RatioDatum.read(context, attrs)
        datum = d
        widthRatio = w
        heightRatio = h
    }

    fun setRatio(datum: RatioDatum, widthRatio: Float, heightRatio: Float) {
        this.datum = datum
        this.widthRatio = widthRatio
        this.heightRatio = heightRatio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (w, h) = datum.measureSpecs(widthMeasureSpec, heightMeasureSpec, widthRatio, heightRatio)
        super.onMeasure(w, h)
    }
}
