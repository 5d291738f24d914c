/*
 * Shows a map view from the page's map layout inside an embedded widget surface and forwards
 * touches to it. When the surface is created it binds the surface under the map id's key and asks
 * the host, through a custom event, which map provider is in use. It then runs a task on the UI
 * thread, delayed 100 ms when the provider is "tencent". The task inserts the native map, notifies
 * the view and hooks a draw listener so each map redraw hands the bound surface to drawClient.
 * onTouchEvent rebuilds each event with pointer ids renumbered and coordinates scaled down by
 * density before handleTouch dispatches it to the map view. detachFromMap, run on surface
 * destruction and on destroy, unbinds the surface and drops the cached map view.
 */
package com.syvonix.lib.applet.page.embedded.map.widget

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.common.event.FinEvent
import com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager
import com.syvonix.lib.applet.page.embedded.widget.SurfaceWidgetClient
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.FinEventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class NativeMapWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceWidgetClient(pageCore, params, widget), ViewTreeObserver.OnDrawListener {

    /**
     * The id is read from params on first use and then stays fixed; it keys the surface binding,
     * the container tag lookup and getViewId.
     */
    private val mapIdLazy = lazy(NativeMapIdInitializer(params))
    private val mapId: String by mapIdLazy

    /**
     * Set only by the customGetUsingMap handler, and null if that param is not a String, in which
     * case neither the "tencent" delay nor the "baidu" touch path applies.
     */
    private var mapProvider: String? = null

    private var viewTreeObserver: ViewTreeObserver? = null
    /**
     * The view drawOnCanvas paints; it is cleared on detach so the next draw callback looks it up
     * again.
     */
    private var mapView: View? = null
    /**
     * onDraw alternates on this flag: after one callback attaches the surface, the next callback
     * is ignored, so at most every other callback pushes a frame.
     */
    private var skipNextDraw = false

    override fun onSurfaceCreated(surface: Surface?) {
        // Without the page's map layout this returns before super, so the surface is neither
        // passed on nor bound.
        val mapLayout = pageCore.mapLayout ?: return
        super.onSurfaceCreated(surface)

        // This binding is what attachSurface and the check inside createMapTask look up later.
        embeddedManager.bindSurface(EmbeddedManager.keyForMapId(mapId), surface)

        val mapProviderName = params["map"]
        FinEventHelper.sendCustomEvent(
            pageCore.host,
            "customGetUsingMap",
            mapProviderName,
            object : FinEventHandler {
                override fun customInvoke(viewId: String?, param: Any?): Any? {
                    mapProvider = param as? String
                    return null
                }
            },
            FinEvent.create("customGetUsingMap", mapProviderName)
        )

        // Inserts the map and tells the view its id before installing the draw listener, so the
        // container tagged mapId should exist by then.
        val createMapTask = Runnable {
            mapLayout.callMapMethod("insertNativeMap", params["data"], null)
            pageCore.sendToView(
                EmbeddedManager.eventForMapId(mapId),
                JSONObject().put("viewId", mapId).toString()
            )
            // If detachFromMap already ran, the binding is null and no draw listener is installed.
            if (embeddedManager.findSurface(EmbeddedManager.keyForMapId(mapId)) != null) {
                val mapContainer = mapLayout.findViewWithTag<ViewGroup>(mapId)
                val drawLayout = mapContainer?.getChildAt(0) as? OnDrawListenLayout
                if (drawLayout != null) {
                    drawLayout.setOnDrawListener(object : OnDrawListenLayout.OnDrawListener {
                        override fun onDraw(canvas: Canvas) {
                            if (this@NativeMapWidget.mapView == null) {
                                // The first draw caches the draw layout's first child as the map
                                // view; later draws reuse it.
                                this@NativeMapWidget.mapView = drawLayout.getChildAt(0)
                                attachSurface()
                            } else {
                                attachSurface()
                            }
                        }
                    })
                }
            }
        }

        // mapProvider holds whatever the handler stored by this point; any other value, null
        // included, takes the runOnUiThread path.
        if (mapProvider == "tencent") {
            handler.postDelayed(createMapTask, 100)
        } else {
            activity.runOnUiThread(createMapTask)
        }
    }

    /**
     * Draws only while a surface is still bound under the map key, so calls after detachFromMap do
     * nothing.
     */
    private fun attachSurface() {
        val surface = embeddedManager.findSurface(EmbeddedManager.keyForMapId(mapId))
        if (surface != null) {
            drawClient(surface)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        detachFromMap()
    }

    override fun onDestroy() {
        super.onDestroy()
        detachFromMap()
    }

    /**
     * May run twice, from onSurfaceDestroyed and onDestroy; rebinding null and clearing mapView
     * can be repeated.
     */
    private fun detachFromMap() {
        embeddedManager.bindSurface(EmbeddedManager.keyForMapId(mapId), null)

        this.mapView = null

        if (viewTreeObserver != null) {
            // ViewTreeObserver throws when used after it is no longer alive, so removal then goes
            // through the page's current observer.
            if (viewTreeObserver!!.isAlive) {
                viewTreeObserver!!.removeOnDrawListener(this)
            } else {
                pageCore.viewTreeObserver.removeOnDrawListener(this)
            }
        }
    }

    override fun drawOnCanvas(canvas: Canvas, surface: Surface) {
        try {
            // A null mapView draws nothing, and exceptions while drawing are printed rather than
            // thrown to the caller.
            mapView?.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val dispatchEventCount = event.pointerCount
        val properties = Array(dispatchEventCount) { MotionEvent.PointerProperties() }
        for (index in 0 until dispatchEventCount) {
            val pointer = MotionEvent.PointerProperties()
            event.getPointerProperties(index, pointer)
            // Ids are renumbered by position: pointers with ids 2 and 5 become 0 and 1.
            pointer.id = index
            properties[index] = pointer
        }
        val coords = Array(dispatchEventCount) {
            MotionEvent.PointerCoords()
        }
        for (index in 0 until dispatchEventCount) {
            val coord = MotionEvent.PointerCoords()
            event.getPointerCoords(index, coord)
            coords[index] = coord
        }

        // Pointer down/up on the first pointer is reported with pointer index 1
        val dispatchEventAction = if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.actionIndex == 0) {
            // With ACTION_POINTER_INDEX_SHIFT of 8, the action becomes ACTION_POINTER_DOWN or
            // 0x100; every other action keeps its original index bits.
            MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        } else if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) {
            MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        } else {
            event.action
        }
        val newEvent = MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            dispatchEventAction,
            event.pointerCount,
            properties,
            coords,
            event.metaState,
            event.buttonState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags,
            event.source,
            event.flags
        )
        val matrix = Matrix()
        // Coordinates are divided by density: with density 3, a touch at (300, 600) reaches the
        // map at (100, 200).
        matrix.setScale(1f / density, 1f / density)
        newEvent.transform(matrix)
        return handleTouch(newEvent)
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        val mapLayout = pageCore.mapLayout ?: return false
        val mapContainer = mapLayout.findViewWithTag<ViewGroup>(mapId) ?: return false
        var target = mapContainer.getChildAt(0)
        // For "baidu" the target is one level deeper, the container's grandchild.
        if (mapProvider == "baidu") {
            target = (target as? ViewGroup)?.getChildAt(0)
        }
        if (target != null) {
            if (mapProvider == "baidu") {
                // Dispatch is posted and true is returned at once, without the view's own result.
                activity.runOnUiThread(TouchDispatchTask(target, event))
                return true
            }
            return target.dispatchTouchEvent(event)
        }
        return false
    }

    override fun onDraw() {
        val mapLayout = pageCore.mapLayout ?: return
        if (skipNextDraw) {
            skipNextDraw = false
            return
        }

        if (mapView == null) {
            val mapContainer = mapLayout.findViewWithTag<ViewGroup>(mapId)
            // Caches the same grandchild the draw listener would find, then attaches and skips the
            // next callback.
            this.mapView = (mapContainer?.getChildAt(0) as? ViewGroup)?.getChildAt(0)
            attachSurface()
            skipNextDraw = true
        } else {
            attachSurface()
            skipNextDraw = true
        }
    }

    override fun getViewId(): String {
        return mapId
    }

    /**
     * Holds the event until the UI thread runs the dispatch.
     */
    class TouchDispatchTask(
        private val target: View,
        private val event: MotionEvent
    ) : Runnable {

        override fun run() {
            target.dispatchTouchEvent(event)
        }
    }
}
