package com.syvonix.lib.applet.page.embedded.widget

import android.view.Surface
import com.syvonix.lib.applet.canvas.surface.SurfaceCanvasClient
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.embedded.map.widget.NativeMapWidget
import com.syvonix.lib.applet.page.embedded.map.widget.StaticMapWidget
import com.syvonix.lib.applet.pagecore.embedded.widget.PrimaryWidget
import com.syvonix.lib.applet.pagecore.embedded.widget.SecondaryWidget
import com.syvonix.lib.applet.video.embedded.VideoEmbeddedClientsManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory

/**
 * A page's same-layer widgets: the X5 core hands it each of the page's [TAGS] elements (it is the
 * core's widget-client factory) and it makes the client that draws the element on the core's
 * surface. It also keeps the surfaces that widgets publish under a key (a map's surface).
 */
class EmbeddedManager(private val pageCore: PageCore) : IEmbeddedWidgetClientFactory {

    private val surfaces = HashMap<String, Surface>()
    private var embedded = false

    /** The page's same-layer video widgets, paired by their video-player-id. */
    val videoEmbeddedClientsManager = VideoEmbeddedClientsManager()

    override fun createWidgetClient(tagName: String?, params: Map<String, String>?, widget: IEmbeddedWidget?): IEmbeddedWidgetClient? {
        widget ?: return null
        val attributes = params ?: emptyMap()
        val client: IEmbeddedWidgetClient? = when (tagName?.lowercase()) {
            "canvas" -> SurfaceCanvasClient(pageCore, attributes, widget)
            "map" -> if (pageCore.mapLayout != null) NativeMapWidget(pageCore, attributes, widget) else StaticMapWidget(pageCore, attributes, widget)
            "camera" -> PrimaryWidget(pageCore, attributes, widget)
            "live-player", "live-pusher" -> SecondaryWidget(pageCore, attributes, widget)
            "video" -> videoEmbeddedClientsManager.createVideoPlayerClient(pageCore, attributes, widget)
            else -> null
        }
        if (client != null) embedded = true
        return client
    }

    /** Whether the core draws this page's elements in its own layer (it has handed the manager one). */
    fun isEmbedded() = embedded

    /** Publishes [surface] under [key]; null takes the key's surface away. */
    fun bindSurface(key: String, surface: Surface?) {
        if (surface == null) surfaces.remove(key) else surfaces[key] = surface
    }

    fun findSurface(key: String): Surface? = surfaces[key]

    companion object {
        /** The element names the X5 core hands to the manager. */
        val TAGS = arrayOf("canvas", "map", "video", "camera", "live-player", "live-pusher")

        /** The page event that tells the element with [id] that its widget is ready. */
        fun toWidgetId(id: String) = "onTongcengWidgetInsert_$id"

        fun keyForMapId(mapId: String) = "map_$mapId"

        /** The page event that tells a map element that its native map is in. */
        fun eventForMapId(mapId: String) = toWidgetId(mapId)
    }
}
