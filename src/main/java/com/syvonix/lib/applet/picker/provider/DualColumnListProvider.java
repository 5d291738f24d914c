/*
 * Supplies the dependent picker columns by reading getChildren from the WheelOption selected in
 * the wheel each method receives. It returns an empty list when nothing is selected or the option
 * has no children.
 */
package com.syvonix.lib.applet.picker.provider;

import com.syvonix.lib.applet.externallib.picker.linkage.ThreeLevelLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Both dependent levels come from the children of the selected WheelOption.
 */
public final class DualColumnListProvider implements ThreeLevelLinkageProvider {

    @Override
    public List<Object> provideSecondLevel(WheelView first) {
        List children;
        // The cast fails if the wheel holds anything other than WheelOption items.
        WheelOption option = (WheelOption) first.getSelectedItem();
        if (option != null) {
            children = option.getChildren();
            if (children != null) {
                return children;
            }
        }
        return CollectionsKt.emptyList();
    }

    @Override
    public List<Object> provideThirdLevel(WheelView other, WheelView first) {
        List children;
        // Only the second argument is read; the other wheel is ignored. The third column therefore
        // gets the children of whatever option that wheel has selected, the same lookup
        // provideSecondLevel performs.
        WheelOption option = (WheelOption) first.getSelectedItem();
        if (option != null) {
            children = option.getChildren();
            if (children != null) {
                return children;
            }
        }
        return CollectionsKt.emptyList();
    }
}
