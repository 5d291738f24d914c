/*
 * Draws a page canvas element onto a Surface handed over by an embedded-widget host. The canvas id
 * and logical size are read lazily from the JSON in the "data" parameter, and the physical size is
 * that logical size passed through dpToPixels. onSurfaceCreated stores the surface, registers this
 * element with the registry and posts an "insertCanvas:ok" event to the page. Between that call
 * and onSurfaceDestroyed, androidCanvas locks a drawing canvas on demand and release unlocks and
 * posts it, so each lock must be paired with a release.
 */
package com.syvonix.lib.applet.canvas.surface

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.CanvasRegistry
import com.syvonix.lib.applet.canvas.base.CanvasElement
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.dpToPixels
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

class SurfaceCanvasClient(
    private val pageCore: PageCore,
    private val params: Map<String, String>,
    widget: IEmbeddedWidget
) : IEmbeddedWidgetClient, CanvasElement {

    private var surface: Surface? = null
    private var canvas: Canvas? = null

    /**
     * Parsed only on first use by one of the lazy properties below.
     */
    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    /**
     * Stays true until scale() sets an explicit logical size; while true, updatePhysicalSize
     * recomputes the logical size from the physical one.
     */
    private var logicSizeFixed = true

    private val finCanvasManager by lazy {
        CanvasRegistry.getInstance(androidContext.cast<Activity>())
    }

    /**
     * A missing "position" object or missing fields give 0 x 0; a mutable instance is built
     * because updatePhysicalSize and scale cast it and overwrite it in place.
     */
    override val logicSize: SizeF by lazy {
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        val width = position.optDouble("width", 0.0).toFloat()
        val height = position.optDouble("height", 0.0).toFloat()
        MutableSizeF(width, height)
    }

    /**
     * Built as MutableSize so the cast in updatePhysicalSize succeeds.
     */
    override val physicalSize: Size by lazy {
        MutableSize(
            logicSize.width.dpToPixels(androidContext),
            logicSize.height.dpToPixels(androidContext)
        )
    }

    override val canvasId: String by lazy {
        paramsJson.optString("canvasId")
    }

    override val canvasContext: WebCanvasContext2D by lazy {
        WebCanvasContext2D(this)
    }

    /**
     * The first access after a release locks the whole surface (null dirty rect), clears it to
     * transparent and scales by density so callers draw in logical units; later accesses reuse the
     * same locked canvas until release.
     */
    override val androidCanvas: Canvas
        get() {
            val surface = surface
                ?: throw IllegalArgumentException("call androidCanvas before onSurfaceCreated or after onSurfaceDestroyed")
            if (canvas == null) {
                canvas = surface.lockCanvas(null)
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas?.scale(densityX, densityY)
            }
            return canvas!!
        }

    override val androidContext: Context get() = pageCore.context

    override val screenType: Int get() = 0

    /**
     * Active only while a surface is held and reports itself valid.
     */
    override fun isActive(): Boolean {
        return surface?.isValid == true
    }

    override fun onActive() {
        // do nothing
    }

    override fun onDeactive() {
        // do nothing
    }

    override fun onDestroy() {
        // do nothing
    }

    override fun onRequestRedraw() {
        // do nothing
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // do nothing
    }

    /**
     * Null rects are ignored, and a rect whose converted size matches the current physical size
     * changes nothing, so the context is refreshed only on a real size change.
     */
    override fun onRectChanged(rect: Rect?) {
        rect ?: return
        val width = rect.width().dpToPixels(androidContext)
        val height = rect.height().dpToPixels(androidContext)
        if (width != physicalSize.width || height != physicalSize.height) {
            updatePhysicalSize(width, height)
            canvasContext.refresh()
        }
    }

    /**
     * The event is posted rather than sent inline, so it goes out later on the main handler, after
     * registration has already happened.
     */
    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        finCanvasManager.addCanvas(this)
        MainHandler.get().post {
            pageCore.sendCustomEvent(
                EmbeddedManager.toWidgetId(canvasId),
                JSONObject().put("errMsg", "insertCanvas:ok").toString()
            )
        }
    }

    /**
     * Clearing the field makes isActive return false and makes androidCanvas throw until a new
     * surface arrives.
     */
    override fun onSurfaceDestroyed(surface: Surface?) {
        finCanvasManager.removeCanvas(this)
        this.surface = null
    }

    /**
     * Does nothing when no canvas is locked; resetting the field makes the next androidCanvas
     * access lock a fresh canvas.
     */
    override fun release() {
        canvas?.let {
            surface?.unlockCanvasAndPost(it)
            canvas = null
        }
    }

    fun isLogicSizeFixed(): Boolean {
        return logicSizeFixed
    }

    /**
     * Densities are captured before the sizes are mutated; for example, width 720 with densityX 2
     * sets the logical width to 360, but only while the logical size is still fixed.
     */
    fun updatePhysicalSize(width: Int, height: Int) {
        val densityX = densityX
        val densityY = densityY
        (physicalSize as MutableSize).set(width, height)
        if (isLogicSizeFixed()) {
            (logicSize as MutableSizeF).set(
                width / densityX,
                height / densityY
            )
        }
    }

    /**
     * Sets the logical size explicitly and stops later physical-size updates from overwriting it.
     */
    override fun scale(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        logicSizeFixed = false
    }

    companion object
}
