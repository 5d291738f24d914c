package com.syvonix.lib.applet.externallib.picker.linkage;

import com.syvonix.lib.applet.externallib.wheel.WheelView;

import java.util.List;

/** The items of the second wheel from the first's selection, and of the third from the first two. */
public interface ThreeLevelLinkageProvider {
    List<Object> provideSecondLevel(WheelView first);

    List<Object> provideThirdLevel(WheelView first, WheelView second);
}
