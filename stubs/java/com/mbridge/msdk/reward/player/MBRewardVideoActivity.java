// Stand-in for Mintegral (com.mbridge.msdk): one of its full-screen ad screens, named only to tell it apart; no ad of this network is shown in this build.
package com.mbridge.msdk.reward.player;

import android.app.Activity;

public class MBRewardVideoActivity extends Activity {
}
