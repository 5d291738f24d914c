package com.syvonix.lib.applet.modules.ext

import android.app.Activity

/** Whether the screen is going or gone (the same member as ActivityUiKt.kt's, which is out of the build). */
fun Activity.isActivityDestroyed() = isFinishing || isDestroyed
