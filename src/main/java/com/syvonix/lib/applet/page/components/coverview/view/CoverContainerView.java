/*
 * Cover view that holds other cover views and owns a CoverAdapter, created with itself as both
 * listener arguments. Each child reported through onChildAttached inherits this container's
 * in-scroll flag and is added with wrap-content size. The public constructor sets the callback and
 * adapter first, then binds the layout.
 */
package com.syvonix.lib.applet.page.components.coverview.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;
import com.syvonix.lib.applet.page.PageCore;

@SuppressLint("ViewConstructor")
public final class CoverContainerView extends BaseCoverView<CoverAdapter> {

    private final CoverAdapter coverAdapter;
    private final CoverView.Callback callback;

    /**
     * Private, so every instance also passes through bindLayout in the public constructor.
     */
    private CoverContainerView(@NonNull Context context, @NonNull CoverView.Callback callback) {
        super(context);
        this.callback = callback;
        coverAdapter = new CoverAdapter(context, this, this);
    }

    @Override
    public void onChildAttached(@NonNull CoverView<? extends CoverModel> child) {
        // A child that is not a View is ignored entirely, and its flag is not copied.
        if (child instanceof View) {
            child.getCoverParams().setInScrollCoverView(getCoverParams().getInScrollCoverView());
            addView((View) child, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
    }

    @NonNull
    @Override
    public CoverAdapter getCoverAdapter() {
        return coverAdapter;
    }

    public CoverContainerView(@NonNull Context context,
                              @Nullable FrameLayout nativeView,
                              @NonNull CoverParams coverParams, PageCore pageCore, CoverView.Callback callback) {
        // Delegating first ensures the callback and adapter fields are assigned before bindLayout
        // runs.
        this(context, callback);
        bindLayout(nativeView, coverParams, pageCore);
    }


    @Override
    public CoverView.Callback getCallback() {
        return callback;
    }

}
