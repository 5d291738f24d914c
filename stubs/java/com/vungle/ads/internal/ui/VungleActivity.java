// Stand-in for Vungle (com.vungle.ads): one of its full-screen ad screens, named only to tell it apart; no ad of this network is shown in this build.
package com.vungle.ads.internal.ui;

import android.app.Activity;

public class VungleActivity extends Activity {
}
