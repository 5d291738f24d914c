/*
 * Wheel text formatter whose format argument for each option is WheelValueFormatter's rendering of
 * the option value. The rendering uses the activity given at construction, which the adapter holds
 * for its whole lifetime.
 */
package com.syvonix.lib.applet.pagecore.wheel.adapter;

import android.app.Activity;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.formatter.WheelValueFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption;

public final class ActivityWheelAdapter extends TextFormatter<WheelOption> {

    private final Activity activity;

    public ActivityWheelAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Object toFormatArg(WheelOption item) {
        return WheelValueFormatter.Companion.format(activity, item.getValue());
    }
}
