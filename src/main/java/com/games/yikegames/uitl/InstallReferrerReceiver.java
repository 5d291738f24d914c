/*
 * Handles the install referrer broadcast. It passes the intent to the analytics helper and to
 * Adjust's receiver, then reads the "referrer" extra as query-style pairs. When utm_medium is
 * app_share and a non-empty code is present, it saves the code and posts it on the event bus. Any
 * exception is printed and otherwise ignored.
 */
package com.games.yikegames.uitl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.blankj.utilcode.util.LogUtils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import app.session.AppStorage;

import java.net.URLDecoder;
import java.util.HashMap;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        try {
            new AdjustReferrerReceiver().onReceive(context, intent);
            String referrerString = intent.getStringExtra("referrer");
            LogUtils.d("RECEIVED!" + referrerString);
            if (!TextUtils.isEmpty(referrerString)) {
                // Decoding before splitting means an encoded & or = inside a value also acts as a
                // separator.
                String decode = URLDecoder.decode(referrerString);
                String[] split = decode.split("&");
                HashMap<String, String> linkedHashMap = new HashMap<>();
                for (String valueStr : split) {
                    String[] keyValue = valueStr.split("=");
                    // Pieces without exactly one '=' are skipped. A later duplicate key replaces
                    // an earlier one.
                    if (keyValue.length == 2) {
                        linkedHashMap.put(keyValue[0], keyValue[1]);
                    }
                }
                if (linkedHashMap.containsKey("utm_medium") && "app_share".equals(linkedHashMap.get("utm_medium")) && linkedHashMap.containsKey("code")) {
                    String code = linkedHashMap.get("code");
                    LogUtils.d("分享的游戏!" + code);
                    if (!TextUtils.isEmpty(code)) {
                        // Saved first and then posted, so listeners can also read the stored code.
                        AppStorage.INSTANCE.saveShareGameCode(code);
                        LiveEventBus.get("event_share_game").post(code);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
