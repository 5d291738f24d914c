/*
 * Relays interstitial ad events to InterstitialAdController: showing an ad reports it as shown,
 * while both a close and a video error report it as closed. Clicks and load results are ignored,
 * and onClose is an empty open hook that subclasses can override.
 */
package com.games.yikegames.ui.main.adapter

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.AdObject
import app.util.TopOnAdManager
import com.anythink.core.api.ATAdInfo
import app.banner.InterstitialAdController
import org.json.JSONObject

open class InterstitialAdEventHandler internal constructor() :
    TopOnAdManager.InterstitialCallback {
    override fun onInterstitialAdShow(message: JSONObject) {
        InterstitialAdController.notifyAdShown()
    }

    override fun onInterstitialAdClicked() {

    }

    override fun onInterstitialAdClose(adObject: AdObject) {
        LogUtils.d("Interstitial onAdClose")
        InterstitialAdController.notifyAdClosed()
    }

    override fun onInterstitialAdVideoError() {
        InterstitialAdController.notifyAdClosed()
    }

    override fun onAdLoaded(ecpm: Int, message: String) {

    }

    override fun onAdLoadFailed(errorCode: Int, message: String) {

    }

    open fun onClose(entity: ATAdInfo?) {}
}
