/*
 * Formats a non-null value by passing the result of toFormatArg through the pattern in the default
 * locale, and returns an empty string for null.
 */
package com.syvonix.lib.applet.externallib.wheel.formatter

import java.util.Locale

/**
 * Formats values with a [String.format] pattern
 */
open class TextFormatter<T> @JvmOverloads constructor(private val format: String = "%s") : ValueFormatter {

    override fun format(value: Any?): String {
        var text = ""
        if (value != null) {
            text = String.format(Locale.getDefault(), format, toFormatArg(value as T))
        }
        return text
    }

    /**
     * The base version throws, so subclasses must override it before any non-null value can be
     * formatted.
     */
    protected open fun toFormatArg(value: T): Any? {
        throw NullPointerException()
    }

}
