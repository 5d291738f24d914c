// Stand-in for the Sensors third-party plugin (com.sensorsdata.analytics.android.thirdparty): the SDKs it can share Sensors ids with.
package com.sensorsdata.analytics.android.thirdparty.bean;

public enum SAThirdPartyName {
    ADJUST
}
