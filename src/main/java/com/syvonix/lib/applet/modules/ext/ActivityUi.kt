/*
 * Extension functions on Activity that change the look of its window through the older
 * systemUiVisibility bits and the window attributes. They also check whether the activity is
 * finishing or full-screen, ask for storage or media permissions depending on the API level, and
 * tell the device kind from the configuration. clearSystemUiFlags and setSystemUiFlags both go
 * through updateSystemUiFlags, which only touches the bits inside a mask. setLowProfileMode and
 * resetSystemUiVisibility overwrite the whole value instead. Functions that use window?. do
 * nothing when there is no window, while those that use window directly assume one exists.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import com.syvonix.lib.applet.externallib.bottomsheet.CutoutModeUtils
import com.syvonix.lib.applet.modules.permission.checkPermissions

@Suppress("DEPRECATION")
fun Activity.clearSystemUiFlags(uiFlags: Int) {
    // Passing 0 as the new flags with uiFlags as the mask turns those bits off and leaves every
    // other bit as it was.
    updateSystemUiFlags(0, uiFlags)
}

@Suppress("DEPRECATION")
fun Activity.setSystemUiFlags(uiFlags: Int) {
    // Using the same value as flags and mask turns those bits on and keeps the rest.
    updateSystemUiFlags(uiFlags, uiFlags)
}

@Suppress("DEPRECATION")
fun Activity.updateSystemUiFlags(newFlags: Int, flagMask: Int) {
    window?.decorView?.apply {
        // Keeps only the bits outside the mask; with old 0b1010 and mask 0b0011 this gives 0b1000.
        val oldFlags: Int = systemUiVisibility and flagMask.inv()
        // Adds the new bits limited to the mask; with newFlags 0b0001 the result is 0b1000 or
        // 0b0001 = 0b1001.
        systemUiVisibility = oldFlags or (newFlags and flagMask)
    }
}

@Suppress("DEPRECATION")
fun Activity.isActivityDestroyed() =
    isFinishing || isDestroyed

@Suppress("DEPRECATION")
fun Activity.setStatusBarTransparent(
    @ColorInt statusBarColor: Int?,
    @ColorInt navigationBarColor: Int?
) {
    window?.setStatusBarTransparent(statusBarColor, navigationBarColor)
}

@Suppress("DEPRECATION")
fun Activity.setLowProfileMode() {
    window.decorView.run {
        // This assigns rather than ORs, so any other visibility bits set earlier are dropped.
        systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }
}

@JvmOverloads
fun Activity.fullScreenOn(
    @ColorInt statusBarColor: Int? = null,
    @ColorInt navigationBarColor: Int? = null,
    isFloat: Boolean = false
) {
    window?.fullScreenOnBySystemUiFlags(statusBarColor, navigationBarColor, isFloat)
}

@Suppress("DEPRECATION")
fun Activity.resetSystemUiVisibility() {
    window.decorView.run { systemUiVisibility = 0 }
}

@Suppress("DEPRECATION")
fun Activity.isFullScreen(): Boolean {
    fun Int.hasFlags(flag: Int) = (this and flag) == flag
    window?.apply {
        val attrs = attributes
        val decorViewSystemUiVisibility = decorView.systemUiVisibility
        // Either the window's legacy full-screen flag or the decor view's full-screen bit is
        // enough.
        return attrs.flags.hasFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) || decorViewSystemUiVisibility.hasFlags(
            View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }
    // Reached only when the activity has no window.
    return false
}

@Suppress("DEPRECATION")
fun Activity.clearWindowBackground() {
    // Both the window background and the decor view background are cleared, so neither paints
    // behind the content.
    window.setBackgroundDrawable(ColorDrawable(0))
    window.decorView.background = null
}

/**
 * 安卓P设置摄像头区域短边适应
 */
fun Activity.setCutoutShortEdges() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }
    window?.apply {
        val params = attributes
        params?.let { CutoutModeUtils.setCutoutMode(it, 1) }
        // The params are assigned back because edits to the attributes object reach the window
        // only through this setter.
        attributes = params
    }
}

@Suppress("DEPRECATION")
fun Activity.requestStoragePermission(
    onGranted: () -> Unit,
    onDined: (Array<String>) -> Unit,
    onPermanentlyDined: () -> Unit
) {
    // Below Android 11 the write-storage permission is requested; from Android 11 on, onGranted
    // runs at once without asking.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        checkPermissions(
            *arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
            onGranted = onGranted,
            onDined = onDined,
            onPermanentlyDined = onPermanentlyDined
        )
    } else {
        onGranted.invoke()
    }
}

fun Activity.requestMediaPermissions(
    types: Int,
    onGranted: () -> Unit,
    onDined: (Array<String>) -> Unit,
    onPermanentlyDined: () -> Unit,
) {
    // From API 33 the bits of types pick media permissions (0x01 audio, 0x02 images, 0x04 video),
    // so types 0x05 asks for audio and video. Below 33, read external storage is requested
    // whatever types holds.
    val permissions = if (Build.VERSION.SDK_INT >= 33) {
        val isReadMediaAudio = (types and 0x01) == 0x01
        val isReadMediaImages = (types and 0x02) == 0x02
        val isReadMediaVideo = (types and 0x04) == 0x04
        mutableListOf<String>().apply {
            if (isReadMediaAudio) add(android.Manifest.permission.READ_MEDIA_AUDIO)
            if (isReadMediaImages) add(android.Manifest.permission.READ_MEDIA_IMAGES)
            if (isReadMediaVideo) add(android.Manifest.permission.READ_MEDIA_VIDEO)
        }.toTypedArray()
    } else {
        arrayOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }
    checkPermissions(
        *permissions,
        onGranted = onGranted,
        onDined = onDined,
        onPermanentlyDined = onPermanentlyDined
    )
}

/** The device's kind, by the screen's configuration: a television, a car's dock, a tablet (its smaller side 600dp or more). */
fun Activity.isTelevision() = uiModeType() == Configuration.UI_MODE_TYPE_TELEVISION

fun Activity.isCar() = uiModeType() == Configuration.UI_MODE_TYPE_CAR

fun Activity.isTablet() = resources.configuration.smallestScreenWidthDp >= 600

/**
 * Masks uiMode down to its type bits and drops the night-mode bits, so comparing with the
 * UI_MODE_TYPE constants works.
 */
private fun Activity.uiModeType() = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
