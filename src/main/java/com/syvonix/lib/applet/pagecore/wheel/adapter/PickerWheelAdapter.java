/*
 * Wheel text formatter that turns each option's value into its format argument through
 * WheelDateFormatter, with no activity or context involved.
 */
package com.syvonix.lib.applet.pagecore.wheel.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.formatter.WheelDateFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption;

public final class PickerWheelAdapter extends TextFormatter<WheelOption> {

    @Override
    protected Object toFormatArg(WheelOption item) {
        return WheelDateFormatter.Companion.format(item.getValue());
    }
}
