/*
 * Wraps one AppLovin MAX app-open ad: the constructor registers for activity lifecycle events,
 * attaches a listener and starts the first load. showIfReady stores the caller's AdCallback as the
 * single current callback, and the listener forwards load, display and dismissal events to
 * whatever callback is stored at that moment. After the ad is hidden or fails to display, a new
 * load starts so a later showIfReady can find an ad ready.
 */
package com.games.yikegames.ad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.sdk.AppLovinSdk
import com.blankj.utilcode.util.LogUtils

class AppOpenManager(myApplication: Application) :
    LifecycleObserver, Application.ActivityLifecycleCallbacks {

    companion object

    interface AdCallback {
        fun onAdFailed()
        fun onAdShown()
        fun onAdDismissed()
        fun onAdLoaded()
    }

    /**
     * Only one callback is held: each showIfReady call replaces it, and clearCallback drops it so
     * later listener events reach nobody.
     */
    private var callback: AdCallback? = null
    private var appOpenAd: MaxAppOpenAd? = null
    private val application: Application

    /** Constructor */
    init {
        this.application = myApplication
        this.application.registerActivityLifecycleCallbacks(this)
        appOpenAd = MaxAppOpenAd("YOUR_AD_UNIT_ID", myApplication)
        appOpenAd?.setListener(object : MaxAdListener {
            override fun onAdClicked(maxAd: MaxAd) {
                LogUtils.d("appOpenManager", "onAdClicked")
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
                LogUtils.d("appOpenManager", "onAdDisplayFailed")

                // A display failure starts a fresh load before it is reported, giving the next
                // showIfReady a chance to find an ad ready.
                appOpenAd?.loadAd()
                callback?.onAdFailed()
            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                LogUtils.d("appOpenManager", "onAdDisplayed")
                callback?.onAdShown()
            }

            override fun onAdHidden(maxAd: MaxAd) {
                LogUtils.d("appOpenManager", "onAdHidden")
                callback?.onAdDismissed()
                // The dismissal is reported first, then the next ad is requested for a later
                // showIfReady.
                appOpenAd?.loadAd()
            }

            override fun onAdLoadFailed(s: String, maxError: MaxError) {
                LogUtils.d("appOpenManager", "onAdLoadFailed", maxError.code, maxError.message)
                callback?.onAdFailed()
            }

            override fun onAdLoaded(maxAd: MaxAd) {
                LogUtils.d("appOpenManager", "onAdLoaded")
                callback?.onAdLoaded()
            }
        })
        appOpenAd?.loadAd()
    }

    /**
     * Returns true only when appOpenAd exists, the SDK is initialized and an ad is ready, right
     * after calling showAd; display results then arrive through the callback. If the SDK is up but
     * no ad is ready, it starts a load and returns false. If the SDK is not initialized, it
     * returns false without loading. The callback is stored even when false is returned, so events
     * from a load it starts still reach that callback.
     */
    fun showIfReady(loadADCallBack: AdCallback?): Boolean {
        callback = loadADCallBack
        if (appOpenAd != null && AppLovinSdk.getInstance(application).isInitialized) {
            if (appOpenAd?.isReady==true) {
                LogUtils.d("AppOpenManager", "Will show ad.")
                appOpenAd?.showAd()
                return true
            } else {
                LogUtils.d("AppOpenManager", "Can not show ad.")
                appOpenAd?.loadAd()
            }
        }
        return false
    }

    /**
     * Lets callers preload ahead of showIfReady, and does nothing if appOpenAd is null.
     */
    fun loadAd() {
        appOpenAd?.loadAd()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {}

    fun clearCallback() {
        callback = null
    }
}
