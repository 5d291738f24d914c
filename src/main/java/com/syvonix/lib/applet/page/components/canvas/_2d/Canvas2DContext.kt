package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.CanvasContext
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.base.paint.CanvasShadow
import com.syvonix.lib.applet.canvas.context.CanvasActions
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style
import com.syvonix.lib.applet.painter.Painter2D
import org.json.JSONArray

/**
 * The context of a page's on-screen canvas (type "2d"): the page's draw calls become steps (made by
 * the factory of the call's method; a call it has none for, such as a path's, is handed on each frame
 * to the canvas's painter ([Painter2D]) with the frame's colours and line width) that the context
 * keeps, and each frame draws all kept steps in order with a new paint, so the canvas draws its
 * picture again when its surface comes back ([redraw]). Its other calls go straight to the painter.
 */
class Canvas2DContext(private val element: CanvasElement) : CanvasContext by Painter2D(element) {

    val context: Context get() = element.androidContext

    /** The canvas's pixels per logical pixel, across and down. */
    val xScale: Float get() = element.densityX
    val yScale: Float get() = element.densityY

    private val steps = ArrayList<DrawStep>()

    private var paint = MyPaint()

    private var ready = false

    private val factories: Map<String, OnDrawActionFactory> = mapOf(
        "scale" to Canvas2DContextFactory(ScaleStep(this)),
        "transform" to Canvas2DContextFactory(TransformStep(this)),
        "translate" to Canvas2DContextFactory(TranslateStep(this)),
        "strokeStyle" to Canvas2DContextFactory(StrokeStyleStep(this)),
        "setLineDash" to Canvas2DContextFactory(LineDashStep(this)),
        "lineJoin" to Canvas2DContextFactory(LineJoinStep(this)),
        "miterLimit" to Canvas2DContextFactory { _, data ->
            CreateExtraAction.builder { data.optDouble(0, 10.0).toFloat() }.onDraw(MiterLimitDraw).createStep(this)
        },
        "fillStyle" to Canvas2DContextFactory { _, data ->
            CreateExtraAction.builder { Style.create(this, data) }.onDraw { _, paint, style -> style.setFillStyle(context, paint) }
                .onRecycle { it.recycle() }.createStep(this)
        },
        "lineWidth" to Canvas2DContextFactory { _, data -> newStep(OnPrepareOnlyAction { it.strokeWidth = data.optDouble(0, 1.0).toFloat() }) },
        "fillRect" to Canvas2DContextFactory { _, data -> newStep(OnDrawOnlyAction { canvas, paint -> canvas.drawRect(rect(data), paint.forFill()) }) },
        "strokeRect" to Canvas2DContextFactory { _, data -> newStep(OnDrawOnlyAction { canvas, paint -> canvas.drawRect(rect(data), paint.forStroke()) }) }
    )

    /** The step of a call without a factory of its own: each frame hands the call to the painter with the frame's colours and line width. */
    private val painterFactory = Canvas2DContextFactory { method, data ->
        newStep(OnDrawOnlyAction { _, paint ->
            setFillStyle(CanvasShadow(paint.fillColor))
            setStrokeStyle(CanvasShadow(paint.strokeColor))
            setLineWidth(paint.strokeWidth)
            CanvasActions.apply(this, method, data)
        })
    }

    /** A step of [action], made now (its onCreate). */
    fun newStep(action: OnDrawAction): DrawStep = DrawStep(action).also { action.onCreate(paint) }

    /** The page's draw call: its [actions] ({method, data}) become steps after the kept ones ([reserve]) or in their place; the canvas then shows them. */
    fun draw(actions: JSONArray, reserve: Boolean) {
        if (!reserve) {
            steps.forEach { it.recycle() }
            steps.clear()
        }
        for (i in 0 until actions.length()) {
            val action = actions.optJSONObject(i) ?: continue
            val method = action.optString("method")
            steps.add((factories[method] ?: painterFactory).create(method, action.optJSONArray("data") ?: JSONArray()))
        }
        redraw()
    }

    /** Whether the canvas has a surface to draw on. */
    fun setCanvasReady(ready: Boolean) {
        this.ready = ready
    }

    /** Draws the kept steps on a new frame of the canvas and shows it, once the canvas is ready. */
    fun redraw() {
        if (!ready || !element.isActive()) return
        val canvas = element.androidCanvas
        paint = MyPaint()
        canvas.save()
        beginPath()
        steps.forEach { it.draw(canvas, paint) }
        canvas.restore()
        element.release()
    }

    private fun rect(data: JSONArray): RectF {
        val (x, y, width, height) = (0..3).map { data.optDouble(it, 0.0).toFloat() }
        return RectF(x, y, x + width, y + height)
    }

    /**
     * An action that makes its value [T] once from the call ([onCreateExtra], when the step is made)
     * and draws with it on each frame.
     */
    abstract class CreateExtraAction<T> : OnDrawAction {

        private var extra: T? = null

        abstract fun onCreateExtra(): T

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, t: T)

        open fun onRecycle(t: T) {
        }

        override fun onCreate(paint: MyPaint) {
            extra = onCreateExtra()
        }

        override fun onPrepare(paint: MyPaint) {
        }

        @Suppress("UNCHECKED_CAST")
        override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, extra as T)

        @Suppress("UNCHECKED_CAST")
        override fun onRecycle() = onRecycle(extra as T)

        /** Builds a step of a [CreateExtraAction] from its parts: the value's maker, what a frame draws, what recycling does. */
        class Builder<T>(private val create: () -> T) {

            private var draw: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }

            private var recycle: (T) -> Unit = {}

            fun onDraw(block: (Canvas, MyPaint, T) -> Unit) = apply { draw = block }

            fun onRecycle(block: (T) -> Unit) = apply { recycle = block }

            fun createStep(owner: Canvas2DContext): DrawStep = owner.newStep(object : CreateExtraAction<T>() {
                override fun onCreateExtra() = create()
                override fun onDraw(canvas: Canvas, paint: MyPaint, t: T) = draw(canvas, paint, t)
                override fun onRecycle(t: T) = recycle(t)
            })
        }

        companion object {
            fun <T> builder(create: () -> T) = Builder(create)
        }
    }

    companion object {
        /** The joins lineJoin takes. */
        val LINE_JOINS = setOf("miter", "round", "bevel")
    }
}
