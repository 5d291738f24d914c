// Stand-in for the repackaged EasyPhotos camera settings: where the camera screen saves its picture and under which name; prepare() makes them the ones the next camera screen takes. This camera screen takes one photo, so videoEnabled and maxCount are only kept.
package com.syvonix.lib.applet.media.photos.camera.config;

import android.app.Activity;

public class CameraConfig {
    public String saveDirectory;
    public boolean videoEnabled;
    public int maxCount = 1;
    /** The picture's file name, formatted with the time it is taken (milliseconds). */
    public String fileNamePattern = "IMG_%d.jpg";

    private static CameraConfig prepared;

    public static CameraConfig create(Activity activity) {
        CameraConfig config = new CameraConfig();
        config.saveDirectory = activity.getCacheDir().getAbsolutePath();
        return config;
    }

    public void prepare(Activity activity) {
        prepared = this;
    }

    /** The settings of the camera screen launched last. */
    public static CameraConfig prepared() {
        return prepared;
    }
}
