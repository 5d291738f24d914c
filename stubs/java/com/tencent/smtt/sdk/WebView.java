// Plain stand-in for the Tencent X5 (TBS) web view, an engine whose core is downloaded at run time and isn't served here: the members the applet runtime's capture helper names; no X5 core ever loads, so the runtime uses the platform WebView.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    public WebView(Context context) {
        super(context);
    }

    public int getContentHeight() {
        return getHeight();
    }

    public float getScale() {
        return 1f;
    }

    /** What the view draws now. */
    public Picture capturePicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(getWidth(), getHeight());
        draw(canvas);
        picture.endRecording();
        return picture;
    }

    /** The X5 core's extension; none without the core. */
    public X5Extension getX5WebViewExtension() {
        return null;
    }

    public interface X5Extension {
        void snapshotVisible(Canvas canvas, boolean a, boolean b, boolean c, boolean d);
    }
}
