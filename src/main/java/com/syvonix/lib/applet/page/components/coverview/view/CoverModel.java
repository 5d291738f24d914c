/*
 * The base of a cover's style adapter: it places the attached view, and subclasses add styling
 * through updateParams. Both attach and update store the params on the view, set its layout params
 * from them, then call updateParams.
 */
package com.syvonix.lib.applet.page.components.coverview.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

/**
 * Places a cover view: attach puts it into its host layout (the page's cover layout, or a parent
 * cover, which adds it to its content) at its params' place and size; update moves it.
 */
public abstract class CoverModel {

    protected final Context context;
    protected final CoverView<?> attachedView;

    public CoverModel(@NonNull Context context, @NonNull CoverView<?> attachedView, @Nullable FrameLayout nativeViewContainer) {
        this.context = context;
        this.attachedView = attachedView;
    }

    public abstract void updateParams(@NonNull CoverParams coverParams);

    public abstract void bindNativeViewContainer(@Nullable FrameLayout nativeViewContainer);

    public void attach(@NonNull FrameLayout layout, @NonNull CoverParams params) {
        attachedView.setCoverParams(params);
        // Params are stored first so the parent cover can read them in onChildAttached. A layout
        // that is a cover, or is a cover's content view, lets that cover take the child; only a
        // plain layout gets it added directly.
        if (layout instanceof CoverView) {
            ((CoverView<?>) layout).onChildAttached(attachedView);
        } else if (layout.getParent() instanceof CoverView && ((CoverView<?>) layout.getParent()).getContentView() == layout) {
            ((CoverView<?>) layout.getParent()).onChildAttached(attachedView);
        } else {
            layout.addView((View) attachedView);
        }
        place(params);
        updateParams(params);
    }

    public void update(@NonNull CoverParams params) {
        Boolean inScroll = attachedView.getCoverParams().getInScrollCoverView();
        // New params arrive without the scroll flag, so the one set at insert is carried over.
        params.setInScrollCoverView(inScroll);
        attachedView.setCoverParams(params);
        place(params);
        updateParams(params);
    }

    private void place(CoverParams params) {
        View view = (View) attachedView;
        // A fresh FrameLayout.LayoutParams each time: the size comes from width and height, the
        // place from the left and top margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px(params.getWidth()), px(params.getHeight()));
        lp.leftMargin = px(params.getLeft());
        lp.topMargin = px(params.getTop());
        view.setLayoutParams(lp);
    }

    private int px(float logical) {
        // Logical pixels become device pixels and are truncated: at density 2.75, 10.5 gives
        // 28.875 and so 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logical, context.getResources().getDisplayMetrics());
    }
}
