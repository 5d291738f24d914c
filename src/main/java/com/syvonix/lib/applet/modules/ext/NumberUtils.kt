/*
 * Null-fallback, prefix and dp/px helpers for numbers; pxToDp divides the pixel value by the
 * density from getDensity.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

fun <T : Number> orDefault(number: T?, default: T): T = number ?: default

/**
 * Compares the text forms, so 1234 starts with 12, and a null number is read as "null".
 */
fun <T : Number> startsWith(number: T?, prefix: T) = number.toString().startsWith(prefix.toString())

@Suppress("UNCHECKED_CAST")
fun <T : Number> orZero(number: T?): T = orDefault(number, 0 as T)

fun orIfNaN(value: Double, default: Number) = if (value.isNaN()) default.toDouble() else value

fun Int?.isNullOrLessThan(value: Int) = this == null || this < value

fun Number.dpToPixels(context: Context) = context.dp2px(this.toFloat())

fun Number.dpToPixelsF(context: Context) = context.dp2pixelsF(this)

fun Number.pxToDp(context: Context) = this.toFloat() / context.getDensity()
