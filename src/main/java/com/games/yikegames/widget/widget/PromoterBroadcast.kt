/*
 * Logs every broadcast it receives and logs again for the promoter add-widget action, with no
 * other effect.
 */
package com.games.yikegames.widget.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.blankj.utilcode.util.LogUtils

class PromoterBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtils.d("PromoterBroadcast onReceive")
        if (intent?.action == "com.games.yikegames.widget.ACTION_PROMOTER_ADD_WIDGET") {
            LogUtils.d("PromoterBroadcast")
        }
    }

    companion object
}
