/*
 * Extends StandardGSYVideoPlayer with its own layout, a sound toggle and a click callback. Each
 * player constructed sets the shared InterstitialAdController sound state to on, matching
 * soundEnabled's starting value. The sound container flips soundEnabled and pushes the new value
 * to both the icon and the controller. Single and double taps both call
 * OnVideoClickListener.onVideoClick, and the sound icon is shown again whenever the UI switches to
 * playing or normal. As in the other player, the thumbnail can only be hidden by the surface
 * callbacks.
 */
package com.games.yikegames.ui.main.video

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.ImageView
import com.games.yikegames.R
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import app.banner.InterstitialAdController

class CustomVideoPlayer(context: Context, attrs: AttributeSet) :
    StandardGSYVideoPlayer(context, attrs) {

    private var soundIcon: ImageView? = null
    private var videoClickListener: OnVideoClickListener? = null
    private var soundEnabled = true

    init {
        InterstitialAdController.getInstance().setSoundState(true)
    }

    interface OnVideoClickListener {
        fun onVideoClick()
    }

    fun setOnVideoClickListener(onVideoClickListener: OnVideoClickListener?) {
        videoClickListener = onVideoClickListener
    }

    override fun getLayoutId(): Int {
        return R.layout.video_layout_standard_video
    }

    override fun init(context: Context?) {
        super.init(context)
        val soundContainer = findViewById<View>(R.id.sound_container)
        soundIcon = findViewById<ImageView>(R.id.sound_icon)
        soundContainer.setOnClickListener {
            // Flip first, then act on the new value: from the starting true, the first tap sets
            // the off icon and passes false to the controller, and the second restores both.
            soundEnabled = !soundEnabled
            if (soundEnabled) {
                soundIcon?.setImageResource(R.drawable.ic_sound_on)
                InterstitialAdController.getInstance().setSoundState(true)
            } else {
                soundIcon?.setImageResource(R.drawable.ic_sound_off)
                InterstitialAdController.getInstance().setSoundState(false)
            }
        }
    }


    override fun setViewShowState(view: View?, visibility: Int) {
        // Ignores hide requests for the thumbnail, so base-class UI changes routed through here
        // cannot remove it.
        if (view === mThumbImageViewLayout && visibility != View.VISIBLE) {
            return
        }
        super.setViewShowState(view, visibility)
    }

    override fun onSurfaceAvailable(surface: Surface?) {
        super.onSurfaceAvailable(surface)
        if (GSYVideoType.getRenderType() != 0) {
            mThumbImageViewLayout?.apply {
                if (visibility == View.VISIBLE) visibility = View.INVISIBLE
            }
        }
    }

    override fun onSurfaceUpdated(surface: Surface?) {
        super.onSurfaceUpdated(surface)
        mThumbImageViewLayout?.apply {
            if (visibility == View.VISIBLE) visibility = View.INVISIBLE
        }
    }

    override fun touchDoubleUp(e: MotionEvent?) {
        videoClickListener?.onVideoClick()
    }

    override fun touchLongPress(e: MotionEvent?) {

    }

    /**
     * Notifies after the base toggle, so the listener runs once the controls have been shown or
     * hidden; a double tap also reaches the listener through touchDoubleUp.
     */
    override fun onClickUiToggle(e: MotionEvent?) {
        super.onClickUiToggle(e)
        videoClickListener?.onVideoClick()
    }

    override fun changeUiToPreparingShow() {
        super.changeUiToPreparingShow()
    }

    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
        // Shows the sound icon on entering the playing state; changeUiToNormal does the same for
        // the normal state.
        setViewShowState(soundIcon, View.VISIBLE)
    }

    override fun changeUiToClear() {
        super.changeUiToClear()
    }

    override fun changeUiToCompleteClear() {
        super.changeUiToCompleteClear()
    }

    override fun changeUiToNormal() {
        super.changeUiToNormal()
        setViewShowState(soundIcon, View.VISIBLE)

    }

    override fun hideAllWidget() {
        super.hideAllWidget()
    }
}
