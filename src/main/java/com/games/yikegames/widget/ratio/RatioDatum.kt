package com.games.yikegames.widget.ratio

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.games.yikegames.R

/**
 * Which side a ratio view keeps: DATUM_WIDTH derives the height from the width, DATUM_HEIGHT the
 * width from the height. DATUM_NONE measures as usual.
 */
enum class RatioDatum {
    DATUM_NONE,
    DATUM_WIDTH,
    DATUM_HEIGHT;

    /**
     * Returns the (width, height) measure specs for a view of ratio widthRatio:heightRatio, e.g.
     * DATUM_WIDTH with 16:9 and a width of 320 px gives a height of 180 px.
     */
    fun measureSpecs(widthSpec: Int, heightSpec: Int, widthRatio: Float, heightRatio: Float): Pair<Int, Int> {
        if (this == DATUM_NONE || widthRatio <= 0f || heightRatio <= 0f) return widthSpec to heightSpec
        val exactly = View.MeasureSpec.EXACTLY
        return if (this == DATUM_WIDTH) {
            val width = View.MeasureSpec.getSize(widthSpec)
            View.MeasureSpec.makeMeasureSpec(width, exactly) to
                View.MeasureSpec.makeMeasureSpec((width * heightRatio / widthRatio).toInt(), exactly)
        } else {
            val height = View.MeasureSpec.getSize(heightSpec)
            View.MeasureSpec.makeMeasureSpec((height * widthRatio / heightRatio).toInt(), exactly) to
                View.MeasureSpec.makeMeasureSpec(height, exactly)
        }
    }

    companion object {
        /** Reads ratio_datum, ratio_width and ratio_height from a layout. */
        fun read(context: Context, attrs: AttributeSet?): Triple<RatioDatum, Float, Float> {
            val a = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout)
            try {
                return Triple(
                    values()[a.getInt(R.styleable.RatioLayout_ratio_datum, 0)],
                    a.getFloat(R.styleable.RatioLayout_ratio_width, 0f),
                    a.getFloat(R.styleable.RatioLayout_ratio_height, 0f)
                )
            } finally {
                a.recycle()
            }
        }
    }
}
