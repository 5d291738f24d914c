package com.syvonix.lib.applet.canvas2;

import android.graphics.Bitmap;
import com.eclipsesource.v8.V8;

/**
 * A web game's canvas that its V8 runtime draws on: its id (kept by the screen's {@link CanvasManager}),
 * its style, its picture, and the runtime it puts its bindings in.
 */
public interface Canvas2 {

    String getCanvasId();

    void setCanvasId(String canvasId);

    CanvasStyle getStyle();

    Bitmap getBitmap();

    V8 getV8();

    /** Puts the canvas's objects ("canvas", "console") in [v8]'s globals. */
    void injectBindings(V8 v8);
}
