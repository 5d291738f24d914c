/*
 * Builds a camera configuration for one activity and opens EasyCameraActivity for a result. Each
 * with* call writes one field of the same config and returns this launcher so calls can be
 * chained. startForResult either waits for the camera activity's ready callback when it reports
 * itself active, or sets a no-op callback and launches at once. In both cases config.prepare runs
 * just before the intent is sent.
 */
package com.syvonix.lib.applet.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.media.photos.camera.config.CameraConfig
import com.safedk.android.utils.Logger

class CameraLauncher(private val activity: Activity) {
    private val config: CameraConfig

    /**
     * The config is created once per launcher, so every with* call changes the same object that
     * launchCamera later prepares.
     */
    init {
        this.config = CameraConfig.create(activity)
    }

    fun withSaveDirectory(directory: String): CameraLauncher {
        config.saveDirectory = directory
        return this
    }

    fun withVideoEnabled(enabled: Boolean): CameraLauncher {
        config.videoEnabled = enabled
        return this
    }

    fun withMaxCount(count: Int): CameraLauncher {
        config.maxCount = count
        return this
    }

    fun withFileNamePattern(pattern: String): CameraLauncher {
        config.fileNamePattern = pattern
        return this
    }

    fun startForResult(requestCode: Int) {
        // While the camera activity is active, nothing starts until it calls onReady; if that
        // callback never fires, no launch happens.
        if (EasyCameraActivity.isActive()) {
            // Launch once the camera activity invokes the callback
            EasyCameraActivity.setLaunchCallback(object : EasyCameraActivity.LaunchCallback {
                override fun onReady() {
                    launchCamera(requestCode)
                }
            })
        } else {
            EasyCameraActivity.setLaunchCallback(object : EasyCameraActivity.LaunchCallback {
                override fun onReady() {}
            })
            launchCamera(requestCode)
        }
    }

    private fun launchCamera(requestCode: Int) {
        // prepare runs at launch time, so on the deferred path with* changes made after
        // startForResult are still included.
        config.prepare(activity)
        safeStartActivityForResult(activity, Intent(activity, EasyCameraActivity::class.java), requestCode)
    }

    companion object {

        @JvmStatic
        fun safeStartActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
            // The log line is written before the null check, so it appears even when no activity
            // is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent returns quietly; otherwise requestCode comes back in the caller's
            // onActivityResult.
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
