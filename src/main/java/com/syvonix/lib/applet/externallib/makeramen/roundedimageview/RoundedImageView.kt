package com.syvonix.lib.applet.externallib.makeramen.roundedimageview

import android.content.Context
import android.util.AttributeSet

/**
 * The applet SDK's own copy of the rounded image view; it is the makeramen view under the SDK's
 * name, so layouts and casts that name either class keep working.
 */
open class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : com.makeramen.roundedimageview.RoundedImageView(context, attrs, defStyle)
