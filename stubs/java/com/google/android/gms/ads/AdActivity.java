// Stand-in for Google Mobile Ads (com.google.android.gms.ads): one of its full-screen ad screens, named only to tell it apart; no ad of this network is shown in this build.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
