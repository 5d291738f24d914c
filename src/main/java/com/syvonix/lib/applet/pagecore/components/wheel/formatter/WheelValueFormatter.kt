package com.syvonix.lib.applet.pagecore.components.wheel.formatter

import android.app.Activity

/** A wheel value as the activity's language writes it (a number in its locale's digits). */
class WheelValueFormatter {
    companion object {
        fun format(activity: Activity, value: Any?): String =
            if (value is Number) String.format(activity.resources.configuration.locales[0], "%d", value.toLong()) else value?.toString().orEmpty()
    }
}
