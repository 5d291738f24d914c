package com.syvonix.lib.applet.page.components.canvas._2d

/** Whether the temp file is a PNG (any type but "jpg"). */
internal class IsPngCheck(private val fileType: String) : Function0<Boolean> {
    override operator fun invoke(): Boolean = fileType != "jpg"
}
