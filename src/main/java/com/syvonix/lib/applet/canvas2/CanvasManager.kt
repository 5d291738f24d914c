/*
 * Keeps a per-activity registry of Canvas2 objects: canvases with an empty id sit in a list, and
 * canvases with an id sit in a map keyed by that id. The activity's destroy callback empties both
 * collections. Every method is synchronized on the manager, so views may register and unregister
 * from different threads.
 */
package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import java.util.LinkedList
import java.util.WeakHashMap

/**
 * Instances come only from getManager, which yields one manager per activity.
 */
class CanvasManager private constructor(
    activity: FinAppHomeActivity
) {
    private val unnamedCanvas: LinkedList<Canvas2> by lazy {
        LinkedList<Canvas2>()
    }
    private val canvasMap: WeakHashMap<String, Canvas2> by lazy {
        WeakHashMap<String, Canvas2>()
    }

    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            override fun onDestroy() {
                clearAll()
            }
        })
    }

    @Synchronized
    private fun clearAll() {
        canvasMap.clear()
        unnamedCanvas.clear()
    }

    @Synchronized
    fun removeCanvas(canvas: Canvas2) {
        canvasMap.remove(canvas.canvasId)
        unnamedCanvas.remove(canvas)
    }

    @Synchronized
    fun putCanvas(canvas: Canvas2) {
        // A canvas with an empty id cannot be keyed, so it is ignored here.
        if (canvas.canvasId.isEmpty()) return
        // The first canvas registered under an id is kept. A duplicate returns early, so it is
        // neither stored nor taken out of the unnamed list.
        if (canvasMap.containsKey(canvas.canvasId)) {
            return
        }
        canvasMap[canvas.canvasId] = canvas
        // Once a canvas has gained an id, it leaves the unnamed list so that it is tracked in only
        // one collection.
        unnamedCanvas.remove(canvas)
    }

    @Synchronized
    fun addCanvas(canvas: Canvas2) {
        if (canvas.canvasId.isEmpty()) {
            if (!unnamedCanvas.contains(canvas)) {
                unnamedCanvas.add(canvas)
            }
            return
        }
        // Unlike putCanvas, this overwrites any canvas already stored under the same id.
        canvasMap[canvas.canvasId] = canvas
    }

    companion object ManagerAccessor {
        private val scopeLazy = lazy { FinAppHomeActivityScope<CanvasManager>() }

        private val activityScope: FinAppHomeActivityScope<CanvasManager>
            get() = scopeLazy.value

        fun getManager(activity: FinAppHomeActivity): CanvasManager {
            return activityScope.getOrCreate(activity) { CanvasManager(activity) }
        }
    }
}
