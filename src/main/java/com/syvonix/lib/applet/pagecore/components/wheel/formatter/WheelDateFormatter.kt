package com.syvonix.lib.applet.pagecore.components.wheel.formatter

/** A month, day, hour or minute with two digits. */
class WheelDateFormatter {
    companion object {
        fun format(value: Any?): String = if (value is Number) "%02d".format(value.toInt()) else value?.toString().orEmpty()
    }
}
