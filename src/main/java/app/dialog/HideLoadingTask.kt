/*
 * Runnable that clears the popup dialog's loading flag when run.
 */
package app.dialog

internal class HideLoadingTask (private val dialog: PopupDialog) : Runnable {
    override fun run() {
        dialog.loading = false
    }
}
