package com.syvonix.lib.applet.pagecore.embedded.widget

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.embedded.widget.SurfaceWidgetClient
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.pagecore.embedded.EmbeddedWidgetResolver
import com.syvonix.lib.applet.pagecore.embedded.EmbeddedWidgetResult
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

/**
 * A page element whose native view the X5 core shows in its own layer: the element's data names the
 * view (nativeViewId), which [resolve] finds; the widget draws it on its surface when the surface
 * comes and whenever the core asks, and hands it the element's touches.
 */
abstract class BaseWidget(pageCore: PageCore, params: Map<String, String>, embeddedWidget: IEmbeddedWidget) :
    SurfaceWidgetClient(pageCore, params, embeddedWidget) {

    val resolver = EmbeddedWidgetResolver(pageCore)

    private val viewId = runCatching { JSONObject(params["data"] ?: "{}").optString("nativeViewId") }.getOrDefault("")

    abstract fun resolve(name: String): EmbeddedWidgetResult

    override fun getViewId() = viewId

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        drawClient()
    }

    override fun onRequestRedraw() {
        super.onRequestRedraw()
        drawClient()
    }

    override fun drawOnCanvas(canvas: Canvas, surface: Surface) {
        resolve(viewId).view?.draw(canvas)
    }

    override fun handleTouch(event: MotionEvent) = resolve(viewId).view?.dispatchTouchEvent(event) ?: false
}
