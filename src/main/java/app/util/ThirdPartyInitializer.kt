package app.util

import android.app.Activity
import android.app.Application
import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * Starts the attribution and analytics SDKs that EventTracker reports to (and that the Facebook
 * sign-in uses): Firebase, Facebook and Adjust (Adjust also needs to hear when an activity comes
 * to the front or leaves it).
 */
object ThirdPartyInitializer {
    private const val ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"
    private const val FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID"
    private const val FACEBOOK_CLIENT_TOKEN = "YOUR_FACEBOOK_CLIENT_TOKEN"

    fun init(context: Context) {
        val application = context.applicationContext as Application
        FirebaseApp.initializeApp(application)
        FacebookSdk.setApplicationId(FACEBOOK_APP_ID)
        FacebookSdk.setClientToken(FACEBOOK_CLIENT_TOKEN)
        FacebookSdk.sdkInitialize(application)
        Adjust.onCreate(AdjustConfig(application, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION))
        application.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityResumed(activity: Activity) = Adjust.onResume()
            override fun onActivityPaused(activity: Activity) = Adjust.onPause()
        })
    }
}
