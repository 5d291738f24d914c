package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;

interface IFinAppBridgeCallback {
    void onResult(in Bitmap bitmap);
}
