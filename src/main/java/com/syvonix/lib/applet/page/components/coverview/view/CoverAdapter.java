/*
 * Applies a cover's style to its view: the parsed background colour when the params name one, and
 * the opacity on every call.
 */
package com.syvonix.lib.applet.page.components.coverview.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;
import com.syvonix.lib.applet.utils.ColorUtil;

/** A cover's style from its params: background colour and opacity. */
public final class CoverAdapter extends CoverModel {

    public CoverAdapter(@NonNull Context context, @NonNull CoverView<CoverAdapter> attachedView, @Nullable FrameLayout nativeViewContainer) {
        super(context, attachedView, nativeViewContainer);
    }

    @Override
    public void updateParams(@NonNull CoverParams coverParams) {
        View view = (View) attachedView;
        // With no bgColor the view keeps whatever background it had, while opacity is always set,
        // at 1.0 when the call gave none.
        if (coverParams.getBgColor() != null) {
            view.setBackgroundColor(ColorUtil.parseColor(coverParams.getBgColor()));
        }
        view.setAlpha(coverParams.getOpacity());
    }

    @Override
    public void bindNativeViewContainer(@Nullable FrameLayout nativeViewContainer) {
    }
}
