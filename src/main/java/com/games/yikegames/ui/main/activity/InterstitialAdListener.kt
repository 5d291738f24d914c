/*
 * Implements TopOnAdManager's interstitial callback with no behaviour except a debug log when the
 * ad closes. Load, load-failure, show, click and video-error events are ignored.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.AdObject
import app.util.TopOnAdManager
import org.json.JSONObject

class InterstitialAdListener : TopOnAdManager.InterstitialCallback {
    override fun onAdLoaded(code: Int, message: String) {

    }

    override fun onAdLoadFailed(code: Int, message: String) {

    }

    override fun onInterstitialAdClose(adObject: AdObject) {
        LogUtils.d("Interstitial onAdClose")
    }

    override fun onInterstitialAdShow(message: JSONObject) {

    }

    override fun onInterstitialAdVideoError() {

    }

    override fun onInterstitialAdClicked() {

    }
}
