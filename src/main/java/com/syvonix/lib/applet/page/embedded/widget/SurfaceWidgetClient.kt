/*
 * Adds surface drawing and touch handling to the embedded widget client. The surface handed to
 * onSurfaceCreated is kept until onSurfaceDestroyed clears it, and each draw path locks a canvas
 * only while that surface is valid. Subclasses paint in drawOnCanvas, which drawClient calls, or
 * use lockCanvas and unlockAndPost as a pair. Incoming touches are scaled by screen density and
 * replayed on the main thread through handleTouch.
 */
package com.syvonix.lib.applet.page.embedded.widget

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.ext.density
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * 为 Surface 定制的组件客户端基类
 *
 * @param pageCore 内核
 * @param params 组件属性集合
 * @param widget 对应的 IEmbeddedWidget 对象
 */
abstract class SurfaceWidgetClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    AbsEmbeddedWidgetClient(pageCore, params, widget) {

    private var surface: Surface? = null

    protected val activity: FragmentActivity = pageCore.activity
    protected val density by lazy {
        activity.density
    }
    /**
     * Kept as a Lazy object so onDestroy can check isInitialized and skip creating a Handler just
     * to clear it.
     */
    private val handlerLazy = lazy {
        Handler(Looper.getMainLooper())
    }
    protected val handler by handlerLazy

    val embeddedManager: EmbeddedManager
        get() = pageCore.embeddedManager

    /**
     * 在 [surface]（为空时使用当前绑定的 Surface）上绘制一帧
     *
     * @param surface 用于绘制的 Surface
     * @return 是否完成绘制
     */
    fun drawClient(surface: Surface? = null): Boolean {
        val target = surface ?: this.surface
        // A null or invalid surface falls through to return false without locking.
        target?.takeIf { it.isValid }?.run {
            val canvas = try {
                lockCanvas(null)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (canvas != null) {
                drawOnCanvas(canvas, this)
                // The surface may have become invalid while drawOnCanvas ran, so posting is
                // skipped in that case. The frame still counts as drawn.
                if (isValid) {
                    try {
                        unlockCanvasAndPost(canvas)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * 在 [drawClient] 锁定的 [Canvas] 上绘制
     *
     * @param canvas 已锁定的 Canvas
     * @param surface 对应的 Surface
     */
    abstract fun drawOnCanvas(canvas: Canvas, surface: Surface)

    /**
     * @see processTouch
     * @param event 触摸事件
     * @return 返回是否处理过此事件
     */
    abstract fun handleTouch(event: MotionEvent): Boolean

    /**
     * 将触摸事件的 x，y 按屏幕密度换算，生成新的 [MotionEvent]
     *
     * @param event 触摸事件
     * @return 换算坐标后的新事件
     */
    fun processTouch(event: MotionEvent): MotionEvent {
        // With density 3, a touch at (300, 150) becomes (100, 50).
        val xRectified = event.x / density
        val yRectified = event.y / density
        // Builds a fresh single-pointer event from the original's fields, so extra pointers are
        // not carried over.
        return MotionEvent.obtain(
            event.downTime, event.eventTime, event.action, xRectified, yRectified,
            event.pressure, event.size, event.metaState, event.xPrecision, event.yPrecision,
            event.deviceId, event.edgeFlags
        )
    }

    /**
     * 锁定当前绑定 [Surface] 的 [Canvas]
     */
    fun lockCanvas(): Canvas? {
        surface?.takeIf { it.isValid }?.run {
            try {
                return lockCanvas(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * 将 [Canvas] 提交到当前绑定的 [Surface]
     * @param canvas  待提交的 [Canvas]，为空时忽略
     */
    fun unlockAndPost(canvas: Canvas?) {
        // A null canvas, such as lockCanvas returns on failure, is dropped.
        canvas ?: return
        surface?.takeIf { it.isValid }?.run {
            try {
                unlockCanvasAndPost(canvas)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending touch runnables are dropped so handleTouch does not run after destroy.
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val newEvent = processTouch(it)
            // The converted event is handled later on the main looper, so the false returned here
            // does not depend on what handleTouch decides.
            handler.post(Runnable {
                handleTouch(newEvent)
            })
        }
        return false
    }
}
