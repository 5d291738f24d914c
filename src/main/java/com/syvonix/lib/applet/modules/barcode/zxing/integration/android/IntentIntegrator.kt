package com.syvonix.lib.applet.modules.barcode.zxing.integration.android

import android.app.Activity
import android.util.Log

/**
 * Starts a barcode scan for activity, whose onActivityResult gets the text under "result". The
 * scanner screen (camera and decoder) belongs to the applet runtime, which is not in this build,
 * so initiateScan starts nothing and no result arrives.
 */
class IntentIntegrator(private val activity: Activity) {

    private var desiredBarcodeFormats: String? = null
    private var beepEnabled = true
    private var cameraId = -1
    private var orientationLocked = true
    private var barcodeImageEnabled = false

    fun setDesiredBarcodeFormats(formats: String): IntentIntegrator = apply { desiredBarcodeFormats = formats }

    fun setBeepEnabled(enabled: Boolean): IntentIntegrator = apply { beepEnabled = enabled }

    fun setCameraId(id: Int): IntentIntegrator = apply { cameraId = id }

    fun setOrientationLocked(locked: Boolean): IntentIntegrator = apply { orientationLocked = locked }

    fun setBarcodeImageEnabled(enabled: Boolean): IntentIntegrator = apply { barcodeImageEnabled = enabled }

    fun initiateScan() {
        Log.w(
            "IntentIntegrator",
            "No scanner in this build for ${activity.localClassName}: formats=$desiredBarcodeFormats " +
                "camera=$cameraId beep=$beepEnabled locked=$orientationLocked image=$barcodeImageEnabled"
        )
    }
}
