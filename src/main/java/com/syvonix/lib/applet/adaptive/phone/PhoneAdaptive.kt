package com.syvonix.lib.applet.adaptive.phone

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** A phone: the applet's pages are made for its screen, which shows them as the screen lays them out. */
class PhoneAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity)
