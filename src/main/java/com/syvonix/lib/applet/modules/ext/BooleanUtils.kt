package com.syvonix.lib.applet.modules.ext

/**
 * Null gives false.
 */
fun isFalse(value: Boolean?): Boolean {
    return value == false
}

/**
 * Null counts as not true.
 */
fun isNotTrue(value: Boolean?): Boolean {
    return value != true
}

/**
 * Null counts as not false.
 */
fun isNotFalse(value: Boolean?): Boolean {
    return value != false
}
