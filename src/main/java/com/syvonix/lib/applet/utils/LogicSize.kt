package com.syvonix.lib.applet.utils

/** A size in the page's logical pixels (dp) ([MutableSizeF] is one that can be changed). */
open class LogicSize(width: Float, height: Float) {

    var width = width
        protected set

    var height = height
        protected set

    override fun equals(other: Any?) = other is LogicSize && other.width == width && other.height == height

    override fun hashCode() = 31 * width.hashCode() + height.hashCode()

    override fun toString() = "LogicSize(width=$width, height=$height)"
}

/** The embedded canvas's name for a logical size. */
typealias SizeF = LogicSize

/** A logical size that its canvas changes when it is resized or scaled. */
class MutableSizeF(width: Float, height: Float) : LogicSize(width, height) {

    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
