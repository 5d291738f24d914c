/*
 * Exposes OneSignal's setup, its notification, in-app message and user managers, and the consent
 * switch, each as a direct pass-through.
 */
package app.push

import android.content.Context
import com.onesignal.OneSignal
import com.onesignal.inAppMessages.IInAppMessagesManager
import com.onesignal.notifications.INotificationsManager
import com.onesignal.user.IUserManager

/**
 * Thin wrapper over the OneSignal push SDK.
 */
object PushNotificationHelper {
    fun initialize(context: Context, appId: String) = OneSignal.initWithContext(context, appId)

    fun getNotificationsManager(): INotificationsManager = OneSignal.Notifications

    fun getInAppMessages(): IInAppMessagesManager = OneSignal.InAppMessages

    fun getUserManager(): IUserManager = OneSignal.User

    /**
     * Tells the SDK whether the user has agreed to data collection.
     */
    fun setConsentGiven(given: Boolean) {
        OneSignal.consentGiven = given
    }
}
