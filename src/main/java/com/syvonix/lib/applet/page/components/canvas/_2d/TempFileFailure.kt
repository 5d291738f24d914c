/*
 * Failure callback that prints the throwable's stack trace before passing it on to onFail.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class TempFileFailure(private val onFail: (Throwable) -> Unit) : Function1<Throwable, Unit> {
    override operator fun invoke(e: Throwable) {
        e.printStackTrace()
        onFail(e)
    }
}
