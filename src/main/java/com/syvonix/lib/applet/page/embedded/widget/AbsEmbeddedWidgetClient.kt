/*
 * Base client for a widget rendered in the same layer as the web page. It logs the lifecycle and
 * surface callbacks and leaves touches unhandled. On destroy it tells the page, through pageCore,
 * which widget went away, so subclasses only need to supply getViewId.
 */
package com.syvonix.lib.applet.page.embedded.widget

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

/**
 * 同层渲染客户端基类
 *
 * @param pageCore 内核
 * @param params 组件属性集合
 * @param widget 对应的 IEmbeddedWidget 对象
 */
@Suppress("SpellCheckingInspection")
abstract class AbsEmbeddedWidgetClient(val pageCore: PageCore, val params: Map<String, String>, widget: IEmbeddedWidget) :
    IEmbeddedWidgetClient {

    /**
     * @return 当前客户端对应的组件标记
     */
    abstract fun getViewId(): String?

    override fun onActive() {
        FLog.d(TAG, "onActive")
    }

    override fun onDeactive() {
        FLog.d(TAG, "onDeactive")
    }

    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        // A null view id emits nothing. For id v1 the event name is onTongcengWidgetDestroy_v1 and
        // the payload is {"viewId":"v1"}.
        getViewId()?.let {
            // The emit is posted through pageCore rather than called directly from this callback.
            pageCore.post(Runnable {
                pageCore.emit(
                    ON_DESTROY + it,
                    JSONObject().put("viewId", it).toString()
                )
            })
        }
    }

    override fun onRequestRedraw() {
        FLog.d(TAG, "onRequestRedraw")
    }

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d(TAG, "onSurfaceCreated surface: $surface")
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d(TAG, "onSurfaceDestroyed surface: $surface")
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false reports the event as not consumed. SurfaceWidgetClient overrides this.
        return false
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        FLog.d(TAG, "onVisibilityChanged isVisible: $isVisible")
    }

    companion object {
        private const val TAG = "AbsEmbeddedWC"
        private const val ON_DESTROY = "onTongcengWidgetDestroy_"
    }
}
