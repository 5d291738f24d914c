package com.syvonix.lib.applet.picker.provider;

import com.syvonix.lib.applet.externallib.picker.linkage.LinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.pagecore.components.wheel.model.WheelOption;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Supplies the linked column's items from the option selected in the first wheel.
 */
public final class SingleColumnListProvider implements LinkageProvider {

    @Override
    public List<Object> provideLinkedItems(WheelView first) {
        List children;
        // Throws ClassCastException if the selected item is not a WheelOption.
        WheelOption option = (WheelOption) first.getSelectedItem();
        if (option != null) {
            children = option.getChildren();
            if (children != null) {
                return children;
            }
        }
        // No selection or no children yields an empty list, never null.
        return CollectionsKt.emptyList();
    }
}
