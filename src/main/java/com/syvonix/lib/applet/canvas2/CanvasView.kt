/*
 * Exposes a view-backed canvas to a V8 JavaScript runtime. injectBindings stores the runtime and
 * installs "canvas" and "console" globals, and toV8Object describes the canvas in dp. Attaching to
 * a window registers the view with the activity's CanvasManager, and detaching unregisters it. A
 * later one-time setCanvasId call moves the view from the manager's unnamed list into its id map.
 * The context must be a FinAppHomeActivity, because the manager lookup casts it.
 */
package com.syvonix.lib.applet.canvas2

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.BaseCanvasView
import com.syvonix.lib.applet.canvas.canvas2.binding.Bindable
import com.syvonix.lib.applet.canvas.canvas2.binding.annotation.Bind
import com.syvonix.lib.applet.canvas.canvas2.inject.bind
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.MutableSizeF

class CanvasView(context: Context) : BaseCanvasView(context), Canvas2, Bindable {
    private var canvasId: String = ""
    /**
     * Set only by injectBindings; getV8 and getMyBinding throw if called before it.
     */
    private lateinit var v8inner: V8
    private lateinit var canvasContext: CanvasContext
    @field:Bind(binding = true)
    private val style = CanvasStyle { canvasStyle, key ->
        when (key) {
            "width" -> setLayoutSize(width = canvasStyle.widthPx(context), height = height)
            "height" -> setLayoutSize(width = width, height = canvasStyle.heightPx(context))
        }
    }

    override fun getStyle(): CanvasStyle {
        return style
    }

    override fun getBitmap(): Bitmap {
        return canvasContext.bitmap
    }

    fun getMyBinding(): V8Object {
        return toV8Object(getV8())
    }

    override fun getV8(): V8 {
        return v8inner
    }

    /**
     * Captured once, on first access, from the view's pixel size; later resizes do not change it.
     */
    private val viewport: MutableSizeF by lazy {
        MutableSizeF(width.pxToDp(context), height.pxToDp(context))
    }

    /**
     * Current pixel width over the cached dp width, e.g. 1080 px against a 360 dp viewport gives
     * 3.
     */
    override val pixelRatioX: Float get() = width / viewport.width
    override val pixelRatioY: Float get() = height / viewport.height

    override fun injectBindings(v8: V8) {
        this.v8inner = v8
        val binding = V8Object(v8).also {
            it.bind(this)
        }
        // After registration the Java handle is released, while the JS object stays reachable
        // through the global.
        v8.add("canvas", binding)
        binding.close()

        val console = V8Console()
        val consoleBinding = V8Object(v8).also {
            it.bind(console)
        }

        v8.add("console", consoleBinding)
        consoleBinding.close()
    }

    override fun getCanvasId(): String {
        return canvasId
    }

    override fun setCanvasId(canvasId: String) {
        // The id may be set only once. A second call after a non-empty id throws, whereas
        // assigning an empty id leaves it settable.
        if (this.canvasId.isNotEmpty()) {
            throw IllegalArgumentException("Changing canvas id is not allowed")
        }
        this.canvasId = canvasId
        // The view is now keyed, so the manager drops it from its unnamed list.
        CanvasManager.getManager(context.cast()).putCanvas(this)
    }

    override fun getCareForFieldKeys(): Array<String> {
        return arrayOf("width", "height")
    }

    override fun toV8Object(v: V8): V8Object {
        return super<Bindable>.toV8Object(v).apply {
            val widthDp = viewport.width.toDouble()
            val heightDp = viewport.height.toDouble()
            Log.d("V8WebCanvasView", "getMyBinding apply widthDp=$widthDp heightDp=$heightDp")
            // The id is written only when the base binding supplied no "type", and "canvas"
            // becomes the default type.
            if (!contains("type") && canvasId.isNotEmpty()) {
                add("id", canvasId)
            }
            if (!contains("type")) {
                add("type", "canvas")
            }
            // All four size fields report the cached dp viewport and replace any values the base
            // binding set.
            add("width", widthDp)
            add("height", heightDp)
            add("clientWidth", widthDp)
            add("clientHeight", heightDp)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CanvasManager.getManager(context.cast()).addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // When the activity is already destroyed, the manager's destroy observer empties its
        // collections, so the single removal is skipped.
        if (context.cast<FinAppHomeActivity>().isDestroyed) {
            return
        }
        CanvasManager.getManager(context.cast()).removeCanvas(this)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun setLayoutSize(width: Int, height: Int) {
        // Posting defers the change to the view's message queue, so layoutParams must be non-null
        // by the time it runs.
        post {
            val params = layoutParams
            params.width = width
            params.height = height
            this.requestLayout()
        }
    }

    companion object
}
