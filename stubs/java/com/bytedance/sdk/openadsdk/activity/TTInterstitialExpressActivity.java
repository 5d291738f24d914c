// Stand-in for Pangle (com.bytedance.sdk.openadsdk): one of its full-screen ad screens, named only to tell it apart; no ad of this network is shown in this build.
package com.bytedance.sdk.openadsdk.activity;

import android.app.Activity;

public class TTInterstitialExpressActivity extends Activity {
}
