package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

fun Activity.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks for [permissions] those not granted yet: [onGranted] once all are, else [onDined] with the refused ones, or
 * [onPermanentlyDined] when one of them is refused for good (the system asks no more).
 */
fun Activity.checkPermissions(
    vararg permissions: String,
    onGranted: () -> Unit,
    onDined: (Array<String>) -> Unit,
    onPermanentlyDined: () -> Unit
) {
    val missing = permissions.filterNot { isPermissionGranted(it) }
    if (missing.isEmpty()) return onGranted()
    val registry = (this as ComponentActivity).activityResultRegistry
    var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
    launcher = registry.register("checkPermissions" + missing, ActivityResultContracts.RequestMultiplePermissions()) { result ->
        launcher?.unregister()
        val refused = missing.filter { result[it] != true }
        when {
            refused.isEmpty() -> onGranted()
            refused.any { !shouldShowRequestPermissionRationale(it) } -> onPermanentlyDined()
            else -> onDined(refused.toTypedArray())
        }
    }
    launcher.launch(missing.toTypedArray())
}
