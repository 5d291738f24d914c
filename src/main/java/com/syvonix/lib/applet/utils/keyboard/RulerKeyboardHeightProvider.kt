/*
 * Measures the soft keyboard for one activity and passes the result to the base provider's
 * updateKeyboardHeight. Two invisible popups, each one pixel wide and full height, are anchored at
 * the bottom-left of the decor view: the input popup resizes above the keyboard and the ruler does
 * not. showPopups shows the input popup first. Each layout of the input popup's content re-shows
 * the ruler, and the ruler's next layout compares the bottoms of the two popups. dismissPopups
 * closes both and unhooks the listener.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.syvonix.lib.applet.modules.ext.cast

// Measures the keyboard height by comparing a full-height ruler popup with a popup that resizes for the soft input
internal class RulerKeyboardHeightProvider(activity: Activity) : BaseKeyboardHeightProvider(activity) {

    private var keyboardDelegate: KeyboardDelegate? = null

    private val rulerPopupWindow = keyboardDelegate?.createRulerPopup(activity) ?: PopupWindow(activity).apply {
        contentView = View(activity)
        setBackgroundDrawable(null)
        width = 1
        height = ViewGroup.LayoutParams.MATCH_PARENT
        // Because the ruler does not need the input method, it stays at full height, so its bottom
        // marks the bottom of the screen.
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        isTouchable = false
        isOutsideTouchable = false
        isFocusable = false
    }
    private val inputPopupWindow = keyboardDelegate?.createInputPopup(activity) ?: PopupWindow(activity).apply {
        contentView = View(activity)
        setBackgroundDrawable(null)
        width = 1
        height = ViewGroup.LayoutParams.MATCH_PARENT
        // Together with INPUT_METHOD_NEEDED, this makes the popup shrink by the keyboard's height,
        // which raises its bottom edge.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        isTouchable = false
        isOutsideTouchable = false
        isFocusable = false
    }

    private val layoutListener = RulerLayoutChangeListener(activity)

    fun showPopups() {
        // The ruler is shown later, from layoutListener, once the input view has been laid out.
        inputPopupWindow.showAtLocation(decorView, Gravity.START or Gravity.BOTTOM, 0, 0)
        inputPopupWindow.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun hidePopups() {
        dismissPopups()
    }

    fun dismissPopups() {
        // The ruler may never have been shown, so only it is checked before it is dismissed.
        if (rulerPopupWindow.isShowing) {
            rulerPopupWindow.dismiss()
        }
        inputPopupWindow.dismiss()
        inputPopupWindow.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    private val decorView: View
        get() = rulerPopupWindow.contentView.context.cast<Activity>().window.decorView

    inner class RulerLayoutChangeListener(private val activity: Activity) : View.OnLayoutChangeListener {

        private val visibleRect = Rect()

        private val otherVisibleRect = Rect()

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            if (v == null) {
                return
            }

            // Dismissing and showing again gives the ruler a fresh layout pass for the measurement
            // below.
            if (rulerPopupWindow.isShowing) {
                rulerPopupWindow.dismiss()
            }

            // A popup cannot be anchored to a finishing or destroyed activity, so measuring stops
            // here.
            if (activity.isFinishing || activity.isDestroyed) {
                return
            }

            rulerPopupWindow.showAtLocation(decorView, Gravity.START or Gravity.BOTTOM, 0, 0)
            rulerPopupWindow.contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    if (v == null) {
                        return
                    }

                    // The listener removes itself on its first call, so each input layout adds
                    // exactly one short-lived ruler listener.
                    rulerPopupWindow.contentView.removeOnLayoutChangeListener(this)
                    rulerPopupWindow.contentView.getGlobalVisibleRect(visibleRect)
                    inputPopupWindow.contentView.getGlobalVisibleRect(otherVisibleRect)
                    // For example, a ruler bottom of 2340 and an input bottom of 1500 give 840,
                    // which is reported as shown; equal bottoms give 0, which is reported as
                    // hidden.
                    val keyboardHeight = visibleRect.bottom - otherVisibleRect.bottom
                    updateKeyboardHeight(
                        keyboardHeight,
                        activity.resources.configuration.orientation,
                        keyboardHeight > 0
                    )

                    keyboardDelegate?.onRulerChanged(v, otherVisibleRect.bottom, visibleRect.bottom)
                }

            })
        }

    }

    class KeyboardDelegate {

        fun createInputPopup(activity: Activity): PopupWindow = throw NullPointerException()

        fun onRulerChanged(view: View, inputBottom: Int, rulerBottom: Int): Unit = throw NullPointerException()

        fun createRulerPopup(activity: Activity): PopupWindow = throw NullPointerException()

    }

}
