// Stand-in for the repackaged EasyPhotos camera screen: it asks the device's camera (the system's image-capture screen) for a photo, writes the picture it hands back as a JPEG into the prepared CameraConfig's save directory, and returns that file's path; no photo, or no camera, returns a cancel.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.syvonix.lib.applet.media.photos.camera.config.CameraConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class EasyCameraActivity extends Activity {

    /** Told when the camera screen that shows goes, so that a launch waiting for it goes on. */
    public interface LaunchCallback {
        void onReady();
    }

    private static final int REQUEST_CAPTURE = 1;

    private static EasyCameraActivity active;
    private static LaunchCallback launchCallback;

    public static boolean isActive() {
        return active != null;
    }

    public static void setLaunchCallback(LaunchCallback callback) {
        launchCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = this;
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("data") : null;
        if (picture != null) {
            CameraConfig config = CameraConfig.prepared();
            File file = new File(config.saveDirectory, String.format(Locale.US, config.fileNamePattern, System.currentTimeMillis()));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra("extraResultCaptureImagePath", file.getAbsolutePath()));
            } catch (IOException ignored) {
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (active == this) active = null;
        LaunchCallback callback = launchCallback;
        launchCallback = null;
        if (callback != null) callback.onReady();
    }
}
