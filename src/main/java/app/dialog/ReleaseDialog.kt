package app.dialog

import androidx.appcompat.app.AppCompatDialog

/**
 * Closes a dialog that is still on screen; one already closed is left alone.
 */
fun releaseDialog(dialog: AppCompatDialog) {
    if (dialog.isShowing) dialog.dismiss()
}
