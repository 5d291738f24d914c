/*
 * Turns a page's transform call into a draw step: its six values are read once, and each frame
 * folds them into the canvas's current matrix.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal class TransformStep(private val owner: Canvas2DContext) : Function2<String, org.json.JSONArray, DrawStep> {
    override fun invoke(method: String, data: org.json.JSONArray): DrawStep {
        val builder = Canvas2DContext.CreateExtraAction.builder(TransformExtra(data))
        
        // The same matrix object serves every frame, and getMatrix overwrites it first, so earlier
        // frames do not add up.
        builder.onDraw { canvas, paint, transform ->
            // 先获取当前矩阵
            canvas.getMatrix(transform.matrix)
            // 然后再将变换参数应用到矩阵上
            transform.matrix.postScale(transform.scaleX, transform.scaleY)
            // Post calls act after the existing matrix, so scale, skew and translation apply on
            // top of it.
            transform.matrix.postSkew(transform.skewX, transform.skewY)
            // Only translation is multiplied by xScale and yScale; scale and skew factors are
            // unitless.
            transform.matrix.postTranslate(transform.translateX * owner.xScale, transform.translateY * owner.yScale)
            
            // 将矩阵设置给canvas
            canvas.setMatrix(transform.matrix)
        }
        
        return builder.createStep(owner)
    }
}
