/*
 * Success callback that forwards the written temporary file unchanged to onSuccess.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class TempFileSuccess(private val onSuccess: (File) -> Unit) : Function1<File, Unit> {
    override operator fun invoke(it: File): Unit = onSuccess(it)
}
