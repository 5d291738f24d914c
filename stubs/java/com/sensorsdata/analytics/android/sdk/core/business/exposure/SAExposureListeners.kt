// Stand-in for the exposure listener setter of newer Sensors SDKs: SensorsAnalyticsSDK 6.6.1 has no hook that would call a listener, so setting one changes nothing.
package com.sensorsdata.analytics.android.sdk.core.business.exposure

fun SAExposureData.setExposureListener(listener: SAExposureListener) {
}
