/*
 * Shows a camera preview inside a page as a SurfaceView and ties the camera's lifecycle to the
 * surface, to the page's navigation events and to window attachment. When the surface is created,
 * the camera opens on the front or back ID from its range, using a status built from the page's
 * camera parameters, and status changes are forwarded to the StateCallback. A navigation dispatch
 * pauses the camera and resumes it afterwards, and a destroyed surface pauses it. Detaching stops
 * the camera and unregisters it from the shared CameraManager.
 */
package com.syvonix.lib.applet.camera.scan

import android.annotation.SuppressLint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.CameraSurface
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.NavigationListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.Size

@SuppressLint("ViewConstructor")
class CameraView(
        private val host: PageCore,
        params: CameraParams
) : SurfaceView(host.context), CameraSurface {

    interface StateCallback {
        fun onCameraStatus(camera: Camera<*>, status: Camera.CameraStatus)
    }

    companion object {
    }

    private val cameraManager: CameraManager by lazy {
        CameraManager.getOrCreate(host.host)
    }

    /**
     * The camera is created on first use, which may be surfaceCreated, onAttachedToWindow or a
     * navigation event. The extras tag it with the component, webview and page IDs.
     */
    private val camera: RealisticCamera1 by lazy {
        RealisticCamera1(context, this).apply {
            setExtras(R.id.fin_applet_camera_id, params.cameraId)
            setExtras(R.id.fin_applet_camera_webview_id, params.webviewId)
            setExtras(R.id.fin_applet_camera_page_core_id, host.pageCoreId)
        }
    }

    private var stateCallback: StateCallback? = null

    private val onPageDisplayListener by lazy {
        object : NavigationListener {
            override fun dispatchEvent(event: String) {
                super.dispatchEvent(event)
                camera.pause()
            }

            override fun onDispatched(event: String) {
                super.onDispatched(event)
                // The camera is resumed only when it reports being paused, as dispatchEvent leaves
                // it.
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    init {
        holder.addCallback(object : SurfaceHolder.Callback {

            override fun surfaceCreated(holder: SurfaceHolder) {
                val cameraStatus = Camera.CameraStatus(
                        params.getResolutionCompat(),
                        params.mode,
                        params.flash,
                        params.frameSize
                )
                // Any device position other than "front" selects the back camera. The range's IDs
                // are cast to Number to get an Int.
                val cameraId = if (params.getDevicePositionCompat() == "front") {
                    (camera.getCameraRange().front as Number).toInt()
                } else {
                    (camera.getCameraRange().back as Number).toInt()
                }

                camera.open(cameraId, cameraStatus, object : Camera.StatusListener {
                    override fun onStatusChanged(status: Camera.CameraStatus) {
                        // Status changes reported before setStateCallback is called are dropped.
                        stateCallback?.onCameraStatus(camera, status)
                    }
                })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // no op
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera.pause()
            }
        })

        host.addNavigationListener(onPageDisplayListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        cameraManager.pushComponent(camera)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Once the listener is removed, navigation events can no longer pause or resume the camera
        // as it is stopped.
        host.removeNavigationListener(onPageDisplayListener)

        camera.stop()
        cameraManager.removeComponent(camera)
    }

    fun setStateCallback(callback: StateCallback) {
        stateCallback = callback
    }

    override fun getSize(): Size = Size(width, height)

    override fun getSurface(): Surface = holder.surface

}
