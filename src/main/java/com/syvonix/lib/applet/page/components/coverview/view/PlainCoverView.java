/*
 * Cover model with no behaviour of its own. It passes context, attached view and native container
 * to CoverModel. updateParams and bindNativeViewContainer are both empty, so later parameter or
 * container changes have no effect on it.
 */
package com.syvonix.lib.applet.page.components.coverview.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

public final class PlainCoverView extends CoverModel {

    public PlainCoverView(@NonNull Context context, @NonNull CoverView<PlainCoverView> attachedView, @Nullable FrameLayout nativeViewContainer) {
        super(context, attachedView, nativeViewContainer);
    }

    @Override
    public void updateParams(@NonNull CoverParams coverParams) {
    }

    @Override
    public void bindNativeViewContainer(@Nullable FrameLayout nativeViewContainer) {
    }
}
