/*
 * Builds a dialog entirely in code: a vertical stack of title, message and a row of two buttons.
 * Both buttons stay hidden until their setter gives them text and a listener. Each click dismisses
 * the dialog before calling its listener, and the positive listener always receives an empty
 * string and false.
 */
package com.syvonix.lib.applet.widget

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The runtime's message dialog: a title, a message and a confirm and a cancel button; either button closes it. */
class CommonDialog(activity: Activity) : Dialog(activity) {

    interface OnConfirmListener {
        /** [input]: the dialog's entered text (none here); [multi]: whether several items were chosen. */
        fun onConfirm(input: String, multi: Boolean)
    }

    val titleView = TextView(activity)
    val messageView = TextView(activity)
    val positiveButton = Button(activity)
    val negativeButton = Button(activity)

    init {
        // 16 dp in pixels; for example, a density of 2 gives 32 px of padding on every side.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val buttons = LinearLayout(activity).apply {
            // Width 0 with weight 1 splits the row evenly between the two buttons, and -2 is
            // WRAP_CONTENT. The negative button is added first, so it sits on the left.
            addView(negativeButton, LinearLayout.LayoutParams(0, -2, 1f))
            addView(positiveButton, LinearLayout.LayoutParams(0, -2, 1f))
        }
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(titleView)
            addView(messageView)
            addView(buttons)
        })
        // A dialog shown without calling either setter has no buttons at all.
        positiveButton.visibility = View.GONE
        negativeButton.visibility = View.GONE
    }

    fun setMaxLines(lines: Int) {
        messageView.maxLines = lines
    }

    /**
     * Puts the text into titleView instead of the window's own title.
     */
    override fun setTitle(titleId: Int) {
        titleView.setText(titleId)
    }

    fun setMessage(message: String) {
        messageView.text = message
    }

    fun setPositiveButton(textId: Int, listener: OnConfirmListener?) {
        positiveButton.setText(textId)
        positiveButton.visibility = View.VISIBLE
        positiveButton.setOnClickListener {
            // The dialog is already dismissed by the time the listener runs.
            dismiss()
            listener?.onConfirm("", false)
        }
    }

    fun setNegativeButton(textId: Int, listener: View.OnClickListener?) {
        negativeButton.setText(textId)
        negativeButton.visibility = View.VISIBLE
        negativeButton.setOnClickListener {
            dismiss()
            // The listener receives the clicked button as its view.
            listener?.onClick(it)
        }
    }
}
