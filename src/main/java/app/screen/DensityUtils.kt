package app.screen

import android.content.Context

/**
 * dp to pixels for the current display, rounded to the nearest pixel.
 */
object DensityUtils {
    fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun dpToPx(context: Context, dp: Int): Int = dp2px(context, dp)

    fun dp(context: Context, dp: Int): Int = dp2px(context, dp)
}
