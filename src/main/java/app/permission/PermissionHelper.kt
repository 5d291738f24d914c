package app.permission

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import pub.devrel.easypermissions.EasyPermissions

/**
 * Runtime permissions for the screens, on EasyPermissions: a request shows its rationale first,
 * and the result comes back to the screen's PermissionCallbacks.
 */
object PermissionHelper {

    interface PermissionCallbacks : EasyPermissions.PermissionCallbacks

    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        EasyPermissions.hasPermissions(context, *perms)

    fun hasPermission(context: Context, perm: String): Boolean = hasPermissions(context, perm)

    fun requestPermissions(request: PermissionRequest) = EasyPermissions.requestPermissions(request.request)

    fun requestPermissions(request: pub.devrel.easypermissions.PermissionRequest) =
        EasyPermissions.requestPermissions(request)

    fun requestPermissions(host: Activity, rationale: String, requestCode: Int, vararg perms: String) =
        EasyPermissions.requestPermissions(host, rationale, requestCode, *perms)

    /**
     * Hands a permission result to the receivers, which get onPermissionsGranted or
     * onPermissionsDenied.
     */
    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray, vararg receivers: Any
    ) = EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, *receivers)

    fun handlePermissionResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray, vararg receivers: Any
    ) = onRequestPermissionsResult(requestCode, permissions, grantResults, *receivers)

    /**
     * True when the user refused one of the permissions for good ("don't ask again"), so only the
     * app settings can grant it now.
     */
    fun somePermissionPermanentlyDenied(host: Activity, perms: List<String?>): Boolean =
        EasyPermissions.somePermissionPermanentlyDenied(host, perms)

    fun somePermissionPermanentlyDenied(host: Fragment, perms: List<String?>): Boolean =
        EasyPermissions.somePermissionPermanentlyDenied(host, perms)

    fun isPermanentlyDenied(host: Activity, perms: List<String?>): Boolean =
        somePermissionPermanentlyDenied(host, perms)

    /**
     * True when a refused permission can only be explained and granted through the app settings.
     */
    fun shouldShowRationale(host: Activity, perms: List<String?>): Boolean =
        somePermissionPermanentlyDenied(host, perms)
}
