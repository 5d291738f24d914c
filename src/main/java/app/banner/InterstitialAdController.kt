package app.banner

import com.shuyu.gsyvideoplayer.GSYVideoManager

/**
 * Keeps the playing video (banner or video feed) in step with what covers it: an interstitial or
 * another banner page pauses it, closing or selecting the video banner resumes it.
 */
object InterstitialAdController {

    fun instance() = this

    fun getInstance() = this

    fun pause() = GSYVideoManager.onPause()

    fun resume() = GSYVideoManager.onResume()

    fun destroy() = GSYVideoManager.releaseAllVideos()

    fun notifyAdShown() = pause()

    fun notifyAdClosed() = resume()

    fun onVideoBannerSelected() = resume()

    fun onOtherBannerSelected() = pause()

    /**
     * Banner videos play muted when [muted] is true.
     */
    fun setMuted(muted: Boolean) {
        GSYVideoManager.instance().isNeedMute = muted
    }

    fun setSoundState(soundOn: Boolean) {
        GSYVideoManager.instance().isNeedMute = !soundOn
    }
}
