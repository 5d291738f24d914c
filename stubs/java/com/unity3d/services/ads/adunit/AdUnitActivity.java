// Stand-in for Unity Ads (com.unity3d): one of its full-screen ad screens, named only to tell it apart; no ad of this network is shown in this build.
package com.unity3d.services.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
