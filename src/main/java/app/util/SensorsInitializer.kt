package app.util

import android.content.Context
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

/**
 * Starts the Sensors analytics SDK with the given report URL; app start/end are tracked
 * automatically and web pages may report through the JS bridge.
 */
object SensorsInitializer {
    fun init(context: Context, serverUrl: String?) {
        val options = SAConfigOptions(serverUrl ?: "")
            .setAutoTrackEventType(
                SensorsAnalyticsAutoTrackEventType.APP_START or SensorsAnalyticsAutoTrackEventType.APP_END
            )
            .enableJavaScriptBridge(true)
            .enableLog(false)
        SensorsDataAPI.startWithConfigOptions(context, options)
    }
}
