/*
 * Toast helpers on Context that build a long or short toast from a resource id or text, show it at
 * once and return it, so the caller can cancel it.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

/**
 * Toast 扩展
 */
fun Context.showLongToast(resId: Int): Toast =
    Toast.makeText(this, resId, Toast.LENGTH_LONG).apply { show() }

fun Context.showShortToast(resId: Int): Toast =
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).apply { show() }

fun Context.showLongToast(msg: CharSequence): Toast =
    Toast.makeText(this, msg, Toast.LENGTH_LONG).apply { show() }

fun Context.showShortToast(msg: CharSequence): Toast =
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).apply { show() }
