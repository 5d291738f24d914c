/*
 * Binds the widget surface under the map id's key while the surface exists and unbinds it on
 * surface destruction or destroy, but draws nothing and reports every touch as unhandled.
 */
package com.syvonix.lib.applet.page.embedded.map.widget

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.embedded.widget.EmbeddedManager
import com.syvonix.lib.applet.page.embedded.widget.SurfaceWidgetClient
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class StaticMapWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
) : SurfaceWidgetClient(pageCore, params, widget) {
    /**
     * The id comes from params through StaticMapIdInitializer on first use and keys both the
     * binding and getViewId.
     */
    private val mapIdLazy = lazy(StaticMapIdInitializer(params))
    private val mapId: String by mapIdLazy

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // Unlike the native widget, binding happens whether or not the page has a map layout.
        embeddedManager.bindSurface(EmbeddedManager.keyForMapId(mapId), surface)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        embeddedManager.bindSurface(EmbeddedManager.keyForMapId(mapId), null)
    }

    override fun onDestroy() {
        super.onDestroy()
        embeddedManager.bindSurface(EmbeddedManager.keyForMapId(mapId), null)
    }

    /**
     * Leaves the canvas unchanged.
     */
    override fun drawOnCanvas(canvas: Canvas, surface: Surface) {}

    override fun handleTouch(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Returning false from both touch methods leaves every event unconsumed.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun getViewId(): String {
        return mapId
    }
}
