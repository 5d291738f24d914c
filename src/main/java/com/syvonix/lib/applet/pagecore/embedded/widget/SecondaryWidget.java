/*
 * Embedded widget that passes its constructor arguments straight to BaseWidget and resolves names
 * through the resolver's resolveSecondary. It differs from PrimaryWidget only in that resolver
 * call.
 */
package com.syvonix.lib.applet.pagecore.embedded.widget;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.pagecore.embedded.EmbeddedWidgetResult;
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget;

import java.util.Map;

public final class SecondaryWidget extends BaseWidget {


    public SecondaryWidget(PageCore pageCore, Map<String, String> params, @NonNull IEmbeddedWidget embeddedWidget) {
        super(pageCore, params, embeddedWidget);
    }

    @Override
    public EmbeddedWidgetResult resolve(@NonNull String name) {
        return getResolver().resolveSecondary(name);
    }
}
