/*
 * Formatter for city-picker wheels that accepts any object. City, district and leaf items each
 * supply their name as the format argument. Any other object, including null, yields an empty
 * string.
 */
package com.syvonix.lib.applet.pagecore.wheel.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.pagecore.components.wheel.model.CityOption;

public final class ObjectWheelAdapter extends TextFormatter<Object> {
    @Override
    protected Object toFormatArg(Object item) {
        if (item instanceof CityOption) {
            return ((CityOption) item).getName();
        } else if (item instanceof CityOption.DistrictOption) {
            return ((CityOption.DistrictOption) item).getName();
        } else if (item instanceof CityOption.DistrictOption.WheelItemLeaf) {
            return ((CityOption.DistrictOption.WheelItemLeaf) item).getName();
        }
        return "";
    }
}
