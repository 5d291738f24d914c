/*
 * Wraps a built EasyPermissions request so screens can pass it to
 * PermissionHelper.requestPermissions. The Builder forwards each setter to the library's builder
 * and returns itself for chaining.
 */
package app.permission

import android.app.Activity
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import pub.devrel.easypermissions.PermissionRequest as EasyRequest

/**
 * A permission request and the rationale dialog shown before it, built on EasyPermissions.
 */
class PermissionRequest(val request: EasyRequest) {

    /**
     * The private constructor keeps the library builder out of callers' hands. The two public
     * constructors start it from an activity or from a fragment.
     */
    class Builder private constructor(private val builder: EasyRequest.Builder) {

        constructor(host: Activity, requestCode: Int, vararg perms: String) :
                this(EasyRequest.Builder(host, requestCode, *perms))

        constructor(host: Fragment, requestCode: Int, vararg perms: String) :
                this(EasyRequest.Builder(host, requestCode, *perms))

        // The rationale dialog has a single text, so a title and a message both set it.
        fun setTitle(@StringRes resId: Int) = apply { builder.setRationale(resId) }
        fun setMessage(@StringRes resId: Int) = setTitle(resId)
        fun setMessageRes(@StringRes resId: Int) = setTitle(resId)

        fun positiveButton(@StringRes resId: Int) = apply { builder.setPositiveButtonText(resId) }
        /**
         * The set-prefixed names are aliases of positiveButton and return the same Builder. The
         * negative-button and theme names work the same way.
         */
        fun setPositiveButton(@StringRes resId: Int) = positiveButton(resId)
        fun setPositiveRes(@StringRes resId: Int) = positiveButton(resId)

        fun negativeButton(@StringRes resId: Int) = apply { builder.setNegativeButtonText(resId) }
        fun setNegativeButton(@StringRes resId: Int) = negativeButton(resId)
        fun setNegativeRes(@StringRes resId: Int) = negativeButton(resId)

        fun setTheme(@StyleRes resId: Int) = apply { builder.setTheme(resId) }
        fun setThemeRes(@StyleRes resId: Int) = setTheme(resId)

        /**
         * Builds the library request once and wraps it for requestPermissions.
         */
        fun build() = PermissionRequest(builder.build())
    }
}
