package com.syvonix.lib.applet.adaptive.car

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** A car's dock: a touch screen that shows the applet's pages as the screen lays them out. */
class CarAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity)
