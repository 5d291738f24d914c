/*
 * Wheel text formatter that uses each option's raw value, unchanged, as its format argument.
 */
package com.syvonix.lib.applet.pagecore.wheel.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption;

public final class ValueWheelAdapter extends TextFormatter<WheelOption> {

    @Override
    protected Object toFormatArg(WheelOption item) {
        return item.getValue();
    }
}
