/*
 * Keeps one stack of camera components per activity so that only the top one drives the camera.
 * Pushing pauses the previous top, and removing the top resumes the next one; registered listeners
 * are told of each add and remove. Per-view hide flags, hide params and extra JSON are stored
 * beside the stack, keyed by view id. Host lifecycle events pause or capture on pause, resume on
 * resume, and stop and clear everything on destroy.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import androidx.collection.SparseArrayCompat
import com.syvonix.lib.applet.camera.scan.Camera
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraHideParams
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.ActivityScopedHolder
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * CameraManager类，用于管理相机，保证不管组件如何 push, pop，永远只有顶上的组件才有控制摄像头功能的权限
 */
class CameraManager private constructor(private val host: Host) {

    /**
     * Ordered by push; the last element is the top, the only one meant to be running.
     */
    private val components = LinkedList<Camera<*>>()
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners while being
     * notified.
     */
    private val listeners = CopyOnWriteArrayList<CameraStackListener>()
    private val hideCameraFlags = SparseArrayCompat<Boolean>() //标识摄像头是否隐藏
    private val hideParams = SparseArrayCompat<CameraHideParams>()
    private val cameraExtras = SparseArrayCompat<JSONObject>()

    val topComponent
        get() = components.lastOrNull()

    @Suppress("UNCHECKED_CAST")
    fun <T : Camera<*>> topComponentOf(): T? {
        return topComponent as? T
    }

    val hasComponents
        get() = components.isNotEmpty()

    interface CameraStackListener {
        fun onComponentRemoved(camera: Camera<*>)
        fun onComponentAdded(camera: Camera<*>)
    }

    init {
        host.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
            // With CAMERA permission and a non-empty stack, a ready top component first captures a
            // file with a null argument, then is paused if it is scanning.
            override fun onPause() {
                //没有摄像头权限直接return
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) {
                    return
                }
                if (!hasComponents) {
                    return
                }
                //暂停摄像头前，如果已经初始化完毕，保存一张图片
                if (topComponent?.isReady() == true) {
                    topComponent?.captureFile(null)
                }

                if (topComponent?.isScanning() == true) {
                    topComponent?.pause()
                }
            }

            override fun onResume() {
                //没有摄像头权限直接return
                if (!host.activity.isPermissionGranted(Manifest.permission.CAMERA)) {
                    return
                }

                if (!hasComponents) {
                    return
                }

                // Only a paused top is resumed; the current page then receives onCameraInitDone
                // carrying that component's zoom as maxZoom.
                if (topComponent?.isPaused() == true) {
                    topComponent?.resume()
                    host.currentPage()?.pageCore?.dispatchEvent("onCameraInitDone",
                            JSONObject().put("maxZoom", topComponent!!.getStatus().getZoom())) //保持MAX_ZOOM状态
                }
            }

            override fun onDestroy() {
                stopAll()
            }
        })
    }

    /**
     * An unseen view id gets a new CameraHideParams("") that is stored, so later calls for that id
     * return the same object.
     */
    fun getHideParams(viewId: Int): CameraHideParams {
        var params = hideParams[viewId]
        if (params == null) {
            params = CameraHideParams("")
            hideParams.put(viewId, params)
        }
        return params
    }

    fun getExtras(viewId: Int) = cameraExtras[viewId]

    fun setExtras(viewId: Int, extras: JSONObject?) {
        cameraExtras.put(viewId, extras)
    }

    fun removeComponent(component: Camera<*>) {
        // Must be read before removal, since topComponent would already name the next one
        // afterwards. Listeners are notified even if the component was not in the stack.
        val pauseTop = component == topComponent
        components.remove(component)
        if (pauseTop && hasComponents) {
            components.last.resume()
        }
        listeners.forEach { it.onComponentRemoved(component) }
    }

    fun pushComponent(component: Camera<*>) {
        // A repeated push is ignored: the order is unchanged and no listener is notified.
        if (components.contains(component)) {
            return
        }

        if (hasComponents) {
            components.last.pause()
        }
        components += component
        listeners.forEach { it.onComponentAdded(component) }
    }

    fun setCameraHidden(viewId: Int, hidden: Boolean) {
        // Only true is stored; false deletes the entry, and isCameraHidden returns false for any
        // missing id.
        if (hidden) {
            hideCameraFlags.put(viewId, hidden)
        } else {
            hideCameraFlags.remove(viewId)
        }
    }

    fun isCameraHidden(viewId: Int) = hideCameraFlags[viewId, false]

    fun removeHideParams(viewId: Int) {
        hideParams.remove(viewId)
    }


    private fun stopAll() {
        // Stops from top to bottom, then drops all components and listeners, so the manager is
        // empty after destroy.
        for (i in components.size - 1 downTo 0) {
            components[i].stop()
        }
        components.clear()
        listeners.clear()
    }


    companion object {
        /**
         * getOrPut keyed by the host's activity means every call with the same activity shares one
         * manager.
         */
        private val instances = ActivityScopedHolder<CameraManager>()

        fun getOrCreate(host: Host): CameraManager {
            return instances.getOrPut(host.activity) { CameraManager(host) }
        }
    }

}
