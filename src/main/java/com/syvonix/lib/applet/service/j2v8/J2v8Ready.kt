package com.syvonix.lib.applet.service.j2v8

import android.content.Context

/**
 * Whether the J2V8 engine can run the applet's service (with its sub-packages when
 * [hasSubpackages]). Its native engine isn't in this build, so it can't.
 */
fun isJ2v8Ready(context: Context, hasSubpackages: Boolean): Boolean = false
