/*
 * Watches phone call state and clock alarm broadcasts and maps them to beginAudioInterruption and
 * endAudioInterruption on an AppEventJNI built from the given GameSystemJNI. What the receiver
 * does depends on inBackground, set through enterBackground, and on lastCallState, the previous
 * call state it saw. register and unregister both check receiverRegistered, so repeated lifecycle
 * events never register the receiver twice or unregister one that is not registered.
 */
package com.syvonix.lib.game.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.AppEventJNI;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * Turns phone-state and alarm broadcasts into native audio interruption begin and end calls. The
 * receiver is registered on state 1 with phase 0 and removed when state 0 completes.
 */
public class AppEventBridge {
    private final AppEventJNI appEventJNI;
    private boolean audioFocusLost = false;
    private boolean receiverRegistered = false;
    /**
     * Starts true, so until enterBackground(false) is called the receiver ignores alarm alerts and
     * rings that start from idle.
     */
    private boolean inBackground = true;
    /**
     * Previous call state seen by the receiver; the move from it to the current state, not the
     * current state alone, decides begin or end.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            Log.v("fin_app_event_java", "Enter onReceive()");

            String action = intent.getAction();

            boolean isAlarmAlert = "com.android.deskclock.ALARM_ALERT".equals(action);
            boolean isAlarmDone = "com.android.deskclock.ALARM_DONE".equals(action);

            // In the background with no call active, every action except alarm-done is ignored and
            // lastCallState is not updated. Once a call is active, the phone-state branch still
            // runs, so a call's end is handled even in the background.
            if (inBackground && !isAlarmDone && (lastCallState == TelephonyManager.CALL_STATE_IDLE)) {
            } else if (isAlarmAlert) {
                appEventJNI.beginAudioInterruption();
            } else if (isAlarmDone && appEventJNI.isAudioInterrupted()) {
                appEventJNI.endAudioInterruption();
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony != null) {
                    // The state is read from TelephonyManager, not from the intent extras.
                    int currentState = telephony.getCallState();
                    // Idle to ringing begins an interruption, and any non-idle state returning to
                    // idle ends one. For example, idle, ringing, off-hook, idle begins once and
                    // ends once. Idle to off-hook begins nothing, but the later return to idle
                    // still calls end.
                    if ((lastCallState == TelephonyManager.CALL_STATE_IDLE) && (currentState == TelephonyManager.CALL_STATE_RINGING)) {
                        appEventJNI.beginAudioInterruption();
                    } else if ((lastCallState != TelephonyManager.CALL_STATE_IDLE) && (currentState == TelephonyManager.CALL_STATE_IDLE)) {
                        appEventJNI.endAudioInterruption();
                    }
                    // Updated whether or not an interruption call was made, so the next broadcast
                    // compares against this state.
                    lastCallState = currentState;
                }
            }

            Log.v("fin_app_event_java", "Leave onReceive()");
        }
    };

    AppEventBridge(GameSystemJNI gameSystem) {
        // 该音频焦点监听器只被创建，没有注册到AudioManager
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.v("fin_app_event_java", "Enter onAudioFocusChange()");

                // The gain and may-duck gain values clear the flag and the three loss values set
                // it; any other value keeps the previous flag, which then picks begin or end.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        audioFocusLost = false;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        audioFocusLost = true;
                        break;
                }

                if (audioFocusLost) {
                    appEventJNI.beginAudioInterruption();
                } else {
                    appEventJNI.endAudioInterruption();
                }

                Log.v("fin_app_event_java", "Leave onAudioFocusChange()");
            }

        };

        this.appEventJNI = new AppEventJNI(gameSystem);

        appEventJNI.getSystem().addStateListener(new GameEngine.ProgressListener() {
            @Override
            public void onProgress(int phase, int state) {
                switch (state) {
                    case 1:
                        if (phase == 0) {
                            register();
                        }
                        break;
                }
            }

            @Override
            public void onProgressFailure(int phase, int state, Throwable throwable) {

            }

            @Override
            public void onComplete(int phase, int state) {
                switch (state) {
                    case 0:
                        unregister();
                        break;
                }
            }
        });
    }

    private void unregister() {
        Log.v("fin_app_event_java", "Enter unregister()");

        if (receiverRegistered) {
            // This check matters because unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            appEventJNI.getSystem().getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        Log.v("fin_app_event_java", "Leave unregister()");
    }

    /**
     * Only stores the flag; it takes effect on the next broadcast the receiver handles.
     */
    void enterBackground(boolean enterBackground) {
        Log.v("fin_app_event_java", "Enter enterBackground(boolean enterBackground)" + enterBackground);

        this.inBackground = enterBackground;

        Log.v("fin_app_event_java", "Leave enterBackground(boolean enterBackground)" + enterBackground);
    }

    private void register() {
        Log.v("fin_app_event_java", "Enter register()");

        // Keeps repeated state 1 events from registering the same receiver twice.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction("com.android.deskclock.ALARM_ALERT");
            intentFilter.addAction("com.android.deskclock.ALARM_DONE");

            // The alarm actions come from the clock app, not the system, so from Android 13 the
            // receiver must be exported to get them (Android 14 throws when no flag is given).
            if (Build.VERSION.SDK_INT >= 33) {
                appEventJNI.getSystem().getActivity().registerReceiver(this.receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                appEventJNI.getSystem().getActivity().registerReceiver(this.receiver, intentFilter);
            }

            receiverRegistered = true;
        }

        Log.v("fin_app_event_java", "Leave register()");
    }

}
