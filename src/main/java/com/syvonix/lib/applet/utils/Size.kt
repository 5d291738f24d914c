package com.syvonix.lib.applet.utils

/** A size in physical pixels ([MutableSize] is one that can be changed). */
open class Size(width: Int, height: Int) {

    var width = width
        protected set

    var height = height
        protected set

    override fun equals(other: Any?) = other is Size && other.width == width && other.height == height

    override fun hashCode() = 31 * width + height

    override fun toString() = "Size(width=$width, height=$height)"
}

/** A physical size that its canvas changes when it is resized. */
class MutableSize(width: Int, height: Int) : Size(width, height) {

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
