package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/** A page's navigation bar: its title in the middle, and a back button when the page can go back. */
class NavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val titleView = TextView(context).apply {
        textSize = 17f
        setSingleLine()
        gravity = Gravity.CENTER
    }

    val backButton = ImageView(context).apply {
        setImageResource(android.R.drawable.ic_media_previous)
        contentDescription = "back"
        visibility = View.GONE
    }

    /** The spinner before the title while the page asks for it (show/hideNavigationBarLoading). */
    val loadingView = android.widget.ProgressBar(context).apply { visibility = View.GONE }

    init {
        val size = (44 * resources.displayMetrics.density).toInt()
        addView(backButton, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(loadingView, LayoutParams(size / 2, size / 2, Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = size })
    }

    fun setLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The title's and back button's colour. */
    fun setFrontColor(color: Int) {
        titleView.setTextColor(color)
        backButton.setColorFilter(color)
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun getTitle(): String = titleView.text.toString()

    fun setLeftButtonIcon(res: Int) = backButton.setImageResource(res)

    /** The title, in the middle when [center], else after the back button. */
    fun setTitleWithCenter(title: String?, center: Boolean) {
        setTitle(title)
        (titleView.layoutParams as LayoutParams).gravity = if (center) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        (titleView.layoutParams as LayoutParams).marginStart = if (center) 0 else backButton.layoutParams.width
        titleView.requestLayout()
    }

    /** Shows the back button, which runs [onBack]; null hides it. */
    fun setOnBackListener(onBack: (() -> Unit)?) {
        backButton.visibility = if (onBack == null) View.GONE else View.VISIBLE
        backButton.setOnClickListener { onBack?.invoke() }
    }
}
