/*
 * Keeps the latest battery level and charging flag from battery broadcast intents in static fields
 * and returns them as a JSON object with "level" and "isCharging" on request.
 */
package com.syvonix.lib.game.device;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.syvonix.lib.game.jni.BatteryJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;

import org.json.JSONException;
import org.json.JSONObject;

class BatteryReceiver extends BatteryJNI {
    static int level;
    static boolean charging;

    BatteryReceiver(GameSystemJNI gs) {
        gs.getActivity();
    }

    @Override
    protected String _getBatteryInfo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("level", level);
            jsonObject.put("isCharging", charging);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Level is EXTRA_LEVEL / EXTRA_SCALE, clamped to 0..1, scaled by 100 and truncated.
            // For example 37 / 50 = 0.74 gives 74. A missing scale defaults to 1.
            level = (int)(Math.min(Math.max(1.0f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)  / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1), 0.0f),1.0f) * 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery also counts as charging; any other or missing status counts as not
            // charging.
            charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }
    }
}
