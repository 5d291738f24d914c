/*
 * Applies a line dash only when it has at least two intervals. Shorter patterns are skipped, and a
 * warning is logged instead.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.paint.PaintProperties
import com.syvonix.lib.applet.modules.log.FLog

object LineDashAction : (CanvasContext, PaintProperties.LineDash) -> Unit {
    override fun invoke(context: CanvasContext, lineDash: PaintProperties.LineDash) {
        if (lineDash.intervals.size >= 2) {
            context.lineDash(lineDash)
        } else {
            FLog.w("WebCanvasContext2D", "lineDash illegal arguments")
        }
    }
}
