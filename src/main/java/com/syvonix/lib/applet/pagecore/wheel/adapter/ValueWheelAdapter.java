package com.syvonix.lib.applet.pagecore.wheel.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.model.ProvinceOption;

/**
 * Passes the option's raw value as the format argument.
 */
public final class ValueWheelAdapter extends TextFormatter<ProvinceOption> {

    @Override
    protected Object toFormatArg(ProvinceOption item) {
        return item.getValue();
    }
}
