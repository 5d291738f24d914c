package com.syvonix.lib.applet.externallib.picker.linkage;

import com.syvonix.lib.applet.externallib.wheel.WheelView;

import java.util.List;

/** The items of a second wheel, from the first wheel's selection. */
public interface LinkageProvider {
    List<Object> provideLinkedItems(WheelView first);
}
