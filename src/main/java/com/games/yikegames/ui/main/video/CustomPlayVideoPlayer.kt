/*
 * Extends StandardGSYVideoPlayer with its own layout and keeps a play icon and
 * InterstitialAdController in step with taps on the video. The thumbnail is shielded from being
 * hidden through setViewShowState and is instead hidden directly once a surface becomes available
 * or updates. Taps toggle the base UI, then the state the base class leaves in mCurrentState picks
 * whether the controller is paused or resumed and which icon shows. byStartedClick is raised on
 * every tap that passes the lock check and cleared when the UI returns to normal. Double taps and
 * long presses do nothing.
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

class CustomPlayVideoPlayer(context: Context, attrs: AttributeSet) :
    StandardGSYVideoPlayer(context, attrs) {

    private var playIcon: ImageView? = null
    private var videoClickListener: OnVideoClickListener? = null

    fun setOnVideoClickListener(onVideoClickListener: OnVideoClickListener?) {
        videoClickListener = onVideoClickListener
    }

    /** 标记是否由用户点击触发 */
    protected var byStartedClick = false

    override fun getLayoutId() = R.layout.video_layout_standard_broadcast

    override fun onSurfaceAvailable(surface: Surface?) {
        super.onSurfaceAvailable(surface)
        // Skipped for render type 0, where the thumbnail stays as it is until a surface update.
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

    override fun touchDoubleUp(e: MotionEvent?) {}

    override fun init(context: Context?) {
        super.init(context)
        playIcon = findViewById(R.id.start)
    }

    /**
     * Refuses any request to make the thumbnail anything but visible, so only the surface
     * callbacks above can hide it.
     */
    override fun setViewShowState(view: View?, visibility: Int) {
        if (view === mThumbImageViewLayout && visibility != View.VISIBLE) {
            return
        }
        super.setViewShowState(view, visibility)
    }

    override fun onClickUiToggle(e: MotionEvent?) {
        // With fullscreen locked, a tap only reveals the lock button; state, icon and controller
        // are left alone.
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, View.VISIBLE)
            return
        }
        byStartedClick = true
        super.onClickUiToggle(e)
        // Read after the base toggle, so the branch sees the state that toggle left.
        when (mCurrentState) {
            2 -> {
                InterstitialAdController.pause()
                playIcon?.apply {
                    setImageResource(R.drawable.ic_play)
                    visibility = View.VISIBLE
                }
            }

            7 -> {
                InterstitialAdController.resume()
                playIcon?.apply {
                    setImageResource(2131689659)
                    visibility = View.GONE
                }
            }

            else -> {
                InterstitialAdController.resume()
                playIcon?.apply {
                    setImageResource(R.drawable.ic_pause)
                    visibility = View.GONE
                }
            }
        }
    }

    override fun touchLongPress(e: MotionEvent?) {

    }

    override fun changeUiToNormal() {
        super.changeUiToNormal()
        byStartedClick = false
    }

    override fun changeUiToPreparingShow() {
        super.changeUiToPreparingShow()
    }

    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
    }

    override fun changeUiToClear() {
        super.changeUiToClear()
    }

    override fun changeUiToCompleteClear() {
        super.changeUiToCompleteClear()
    }

    override fun hideAllWidget() {
        super.hideAllWidget()
    }

    interface OnVideoClickListener {
    }
}
