/*
 * Builds its whole view tree in the initializer. The message and cancelable setters return the
 * same dialog, so a caller can chain them before showing it.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/**
 * Small centred spinner with a message, built in code so it needs no layout.
 */
class LoadingDialog(context: Context) : AppCompatDialog(context) {

    /**
     * This is created before init runs because Kotlin runs property initializers and init blocks
     * in the order they are written, and init adds this view to the layout.
     */
    private val messageView = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    init {
        // This is 16dp of padding in pixels, for example 48 at a density of 3.0.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.argb(0xCC, 0x22, 0x22, 0x22))
            addView(ProgressBar(context))
            addView(messageView)
        }
        setContentView(content)
        // Clears the window's own background so only the translucent dark panel shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun message(message: String): LoadingDialog {
        messageView.text = message
        return this
    }

    /**
     * One flag controls both back-press cancelling and cancelling by a touch outside the dialog.
     */
    fun cancelable(cancelable: Boolean): LoadingDialog {
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelable)
        return this
    }
}
