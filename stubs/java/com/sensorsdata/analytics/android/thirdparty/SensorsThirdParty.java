// Stand-in for the Sensors third-party plugin (com.sensorsdata.analytics.android.thirdparty): hands the Sensors distinct id, and the given extra values, to another analytics SDK so both can be joined.
package com.sensorsdata.analytics.android.thirdparty;

import com.adjust.sdk.Adjust;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.thirdparty.bean.SAThirdPartyName;

import java.util.Map;

public class SensorsThirdParty {

    /** For Adjust, each value becomes a session callback parameter sent with its events. */
    public static void share(SAThirdPartyName name, Map<String, Object> config) {
        if (name != SAThirdPartyName.ADJUST) {
            return;
        }
        String distinctId = SensorsDataAPI.sharedInstance().getDistinctId();
        if (distinctId != null) {
            Adjust.addSessionCallbackParameter("sensors_distinct_id", distinctId);
        }
        if (config != null) {
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                Adjust.addSessionCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }
}
