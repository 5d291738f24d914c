/*
 * Null-tolerant Boolean checks in which null counts as neither true nor false.
 */
package com.syvonix.lib.applet.modules.ext

fun isFalse(value: Boolean?): Boolean {
    return value == false
}

fun Boolean?.isNotTrue(): Boolean {
    return this != true
}

fun isNotFalse(value: Boolean?): Boolean {
    return value != false
}
