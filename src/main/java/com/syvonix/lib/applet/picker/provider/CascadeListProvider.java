/*
 * Feeds a three-level linked picker. The second column comes from the districts of the CityOption
 * selected in the given wheel, and the third column comes from the items of the DistrictOption
 * selected in the wheel passed as the second argument.
 */
package com.syvonix.lib.applet.picker.provider;

import com.syvonix.lib.applet.externallib.picker.linkage.ThreeLevelLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.pagecore.components.wheel.model.CityOption;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CascadeListProvider implements ThreeLevelLinkageProvider {

    @Override
    public List<Object> provideSecondLevel(WheelView first) {
        List districts;
        CityOption cityOption = (CityOption) first.getSelectedItem();
        // A null selection or a null list yields an empty list, so the picker always receives a
        // non-null list.
        if (cityOption != null) {
            districts = cityOption.getDistricts();
            if (districts != null) {
                return districts;
            }
        }
        return CollectionsKt.emptyList();
    }

    @Override
    public List<Object> provideThirdLevel(WheelView other, WheelView first) {
        List items;
        CityOption.DistrictOption districtOption = (CityOption.DistrictOption) first.getSelectedItem();
        if (districtOption != null) {
            items = districtOption.getItems();
            if (items != null) {
                return items;
            }
        }
        return CollectionsKt.emptyList();
    }
}
