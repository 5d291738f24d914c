package com.syvonix.lib.applet.canvas.base.paint

import android.graphics.Typeface

interface PaintProperties {

    /**
     * DomString 画笔画进去的字体
     * default value : font="10px sans-serif"
     */
    fun getFont(): Font
    fun setFont(font: Font)

    /**
     * 	DomString 文本的对齐方式
     */
    fun setTextAlign(align: String)

    /**
     * DomString 文本的基线
     */
    fun setTextBaseline(baseline: String)

    /**
     * todo: 暂未搞清楚作用
     * DomString 文本的开头方向
     */
    fun setDirection(direction: String)

    /**
     * 	DomString 字距调整
     */
    fun setFontKerning(kerning: String)

    // 	line styles

    /**
     * 线条的宽度
     */
    fun setLineWidth(width: Float)

    /**
     * DOMString 线条的交点
     */
    fun setLineJoin(join: String)

    /**
     * 	double Miter 限制比率
     */
    fun setMiterLimit(limit: Float)

// 	shadows

    /**
     * double x-axis 阴影 为正值时右偏移，负值时左偏移
     */
    fun setShadowOffsetX(offsetX: Float)

    /**
     * double y-axis 阴影 为正值时下偏移， 负值时上偏移
     */
    fun setShadowOffsetY(offsetY: Float)

    /**
     * double 阴影模糊级别
     */
    fun setShadowBlur(blur: Float)

    /**
     * 渐变色
     * DomString | CanvasGradient | CanvasPattern  填充图像的颜色、渐变或模式
     */
    fun setFillStyle(style: CanvasShadow)

    /**
     * 渐变色
     * DomString | CanvasGradient | CanvasPattern  笔触的颜色、渐变或模式
     */
    fun setStrokeStyle(style: CanvasShadow)

    /**
     * double 绘图的透明度值
     */
    fun setGlobalAlpha(alpha: Float)

    /**
     * unsigned long 图像的颜色
     */
    fun setColor(color: Int)

    /**
     * 	void 设置虚线样式
     */
    fun setLineDash(lineDash: LineDash)

    /**
     * Immutable. When built by FontDelegate.toFont, textSize is already in pixels.
     */
    data class Font(
            val typeface: Typeface,
            val textSize: Float,
    ) {
        // Returns a new Font, so an instance can be shared without one change leaking into
        // another.
        fun withTextSize(textSize: Float): Font {
            return Font(typeface, textSize)
        }
    }

    /**
     * Holds intervals as given, without copying it. Changing that array later changes equality and
     * the hash code.
     */
    class LineDash(val intervals: FloatArray, val phase: Float) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LineDash

            // FloatArray equals compares identity, so the intervals are compared by content
            // instead, and two dashes with the same pattern are equal.
            if (!intervals.contentEquals(other.intervals)) return false
            if (phase != other.phase) return false

            return true
        }

        override fun hashCode(): Int {
            // Uses the content hash so that hashing stays consistent with the content-based
            // equals.
            var result = intervals.contentHashCode()
            result = 31 * result + phase.hashCode()
            return result
        }

        override fun toString(): String {
            return "LineDash(intervals=${intervals.contentToString()}, phase=$phase)"
        }
    }
}
