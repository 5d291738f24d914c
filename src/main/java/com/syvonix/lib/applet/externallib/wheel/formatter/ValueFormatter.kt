package com.syvonix.lib.applet.externallib.wheel.formatter

/** Turns a wheel item into the text the wheel shows. */
interface ValueFormatter {
    fun format(value: Any?): String
}
