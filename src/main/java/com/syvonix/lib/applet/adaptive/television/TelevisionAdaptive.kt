package com.syvonix.lib.applet.adaptive.television

import com.syvonix.lib.applet.adaptive.tablet.TabletAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** A television: a wide screen like a tablet's, laid out as the tablet's (the host app's float window when it asks for one). */
class TelevisionAdaptive(activity: FinAppHomeActivity) : TabletAdaptive(activity)
