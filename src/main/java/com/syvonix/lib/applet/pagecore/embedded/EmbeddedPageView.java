/*
 * Frame layout tied to one PageCore and created with its context. setEmbedded(true) makes the view
 * fully transparent, while setEmbedded(false) leaves the alpha as it is rather than restoring it.
 */
package com.syvonix.lib.applet.pagecore.embedded;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;

@SuppressLint("ViewConstructor")
public final class EmbeddedPageView extends FrameLayout {

    private final PageCore pageCore;

    public EmbeddedPageView(PageCore pageCore) {
        super(pageCore.getContext());
        this.pageCore = pageCore;
    }

    public final PageCore getPageCore() {
        return pageCore;
    }

    public final void setEmbedded(boolean embedded) {
        if (embedded) {
            setAlpha(0.0f);
        }
    }
}
