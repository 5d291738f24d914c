/*
 * Draws twelve rounded spokes around the view's centre. Each spoke's colour is a blend of two
 * colours. While the view is shown, it redraws every 80 ms with the colours moved on by one spoke,
 * so the shading appears to turn.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.min

/** The refresh header's spinner: twelve spokes turning, their colours from [setColors]' first to last. */
class ChrysanthemumView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private var startColor = Color.parseColor("#1a888888")
    private var endColor = Color.parseColor("#cc888888")
    /**
     * Frame counter from 0 to 11; spoke i gets the blend fraction ((i + step) % 12) / 11.
     */
    private var step = 0

    fun setColors(startColor: Int, endColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        if (size <= 0) return
        paint.strokeWidth = size / 12
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        for (i in 0 until SPOKES) {
            // At step 0, spoke 0 is startColor and spoke 11 is endColor; at step 1, spoke 11 wraps
            // to fraction 0, so every colour moves one spoke on.
            paint.color = ColorUtils.blendARGB(startColor, endColor, ((i + step) % SPOKES) / (SPOKES - 1f))
            canvas.drawLine(0f, -size / 4, 0f, -size / 2 + paint.strokeWidth, paint)
            canvas.rotate(360f / SPOKES)
        }
        canvas.restore()
        // Only a shown view schedules its next frame, so the animation stops once the view is
        // hidden until something invalidates it again.
        if (isShown) {
            step = (step + 1) % SPOKES
            postInvalidateDelayed(80)
        }
    }

    private companion object {
        const val SPOKES = 12
    }
}
