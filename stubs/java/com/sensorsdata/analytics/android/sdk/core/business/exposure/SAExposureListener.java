// Stand-in for the exposure listener of newer Sensors SDKs (SensorsAnalyticsSDK 6.6.1, the newest served, has none): asked before an exposure is reported, told after.
package com.sensorsdata.analytics.android.sdk.core.business.exposure;

import android.view.View;

public interface SAExposureListener {

    boolean shouldExposure(View view, SAExposureData exposureData);

    void didExposure(View view, SAExposureData exposureData);
}
