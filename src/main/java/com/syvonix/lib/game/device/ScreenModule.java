/*
 * Supplies screenshot detection, screen brightness and keep-screen-on to the native engine. Two
 * ContentObservers watch the internal and external MediaStore image collections on a dedicated
 * HandlerThread. Each change queries the newest image path, which is forwarded only if it contains
 * a screenshot keyword and differs from the last path seen. Enabling capture starts observing at
 * once. If READ_EXTERNAL_STORAGE is missing, the module asks an authorizer on the UI thread and
 * reports failure to native code if the permission is still missing afterwards. Brightness and
 * keep-screen-on changes run on the UI thread and can be vetoed by an optional TouchCallback.
 */
package com.syvonix.lib.game.device;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.syvonix.lib.game.GameEngine.ProgressListener;
import com.syvonix.lib.game.GameEngine.ResponseCallback;
import com.syvonix.lib.game.GameEngine.ResultCallback;
import com.syvonix.lib.game.GameEngine.TouchCallback;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.ScreenJNI;
import com.syvonix.lib.game.util.CompatUtil;

import java.util.ArrayList;
import java.util.List;

public class ScreenModule extends ScreenJNI {

    private final GameSystemJNI system;
    /**
     * The projection asks only for the file path column, which is all the screenshot check needs.
     */
    private final String[] dataColumns = {MediaStore.Images.Media.DATA};
    /**
     * The keywords are lowercase and matched as substrings of the lowercased path.
     */
    private final String[] captureKeywords = {
        "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture",
        "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
        "screen-cap", "screen cap", "截屏"
    };
    private TouchCallback brightnessListener;
    private final ContentObserver internalObserver;
    private final ContentObserver externalObserver;
    /**
     * Names of permissions still waiting for the authorizer's answer.
     */
    private final List<String> pendingRequests;
    private boolean observing;
    /**
     * Lets repeated change notifications that produce the same newest path be forwarded only once.
     */
    private String lastPath;
    private ResponseCallback authorizer;
    @SuppressWarnings("FieldCanBeLocal")
    private final ResultCallback permissionListener = new ResultCallback() {
        @Override
        public void onResult(String tips, boolean result) {
            // Results for other permissions, and results that arrive with nothing queued, are
            // ignored.
            if (pendingRequests.isEmpty() || !tips.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            removePendingPermission();
        }
    };

    ScreenModule(GameSystemJNI system) {
        // Observer callbacks, and the MediaStore queries they trigger, run on this thread instead
        // of the UI thread.
        final HandlerThread thread = new HandlerThread("Screenshot_Observer");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        internalObserver = new ScreenObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new ScreenObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        this.system = system;
        this.pendingRequests = new ArrayList<>();
        observing = false;
        system.addStateListener(new ProgressListener() {
            @Override
            public void onProgress(int oldState, int newState) {
                if (oldState == 0 && newState == 1) {
                    nativeCreate(system.getNativePtr());
                } else if (newState == 0) {
                    nativeDestroy(system.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {
                Log.e("fin_screen_java", "ModuleRuntimeScreen onFailure:" + throwable);
            }

            @Override
            public void onComplete(int oldState, int state) {
                if (state == 0) {
                    stopObserving();
                    // The observers are unregistered first, then the looper they post to is
                    // stopped.
                    thread.quit();
                }
            }
        });
    }

    @Override
    protected void _enableCaptureScreen(boolean enable) {
        if (enable) {
            // Observing starts even when the permission is missing. Query errors in that case are
            // caught and logged in queryLatestImage.
            startObserving();
            int permissionCheck = CompatUtil.checkPermission(system.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            system.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == authorizer) {
                        Log.e("fin_screen_java", "no authorized listening,refer to setGameQuerySystemPermissionListener");
                        nativeOnUserCaptureScreen(system.getNativePtr(), "Listening failed: no permission to read album");
                        return;
                    }

                    // The request is queued before onResponse, so a synchronous answer still finds
                    // it.
                    pendingRequests.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    authorizer.onResponse(
                        permissionListener,
                        "",
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        system.getAppId(),
                        2,
                        true
                    );
                }
            });
        } else {
            stopObserving();
        }
    }

    @Override
    protected float _getScreenBrightness() {
        float brightness = system.getActivity().getWindow().getAttributes().screenBrightness;
        // -1 means the window follows the system setting. That setting runs from 0 to 255 and is
        // scaled to 0–1, so 128 becomes about 0.502. If reading it fails, -1 is returned
        // unchanged.
        if (brightness == -1f) {
            ContentResolver resolver = system.getActivity().getContentResolver();
            try {
                int systemBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
                brightness = systemBrightness / 255.0f;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return brightness;
    }

    /**
     * Removes one queued entry and checks the real permission again. A grant is not reported; only
     * a missing permission sends the failure text.
     */
    private void removePendingPermission() {
        if (pendingRequests.size() > 0) {
            pendingRequests.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheck = CompatUtil.checkPermission(system.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                nativeOnUserCaptureScreen(system.getNativePtr(), "Listening failed: no permission to read album");
            }
        }
    }

    /**
     * lastPath is updated even for paths that are not screenshots, so a sequence A, B, A forwards
     * A twice. For example, ".../Screenshots/Screenshot_1.png" contains "screenshot" after
     * lowercasing and is forwarded. A null path throws inside queryLatestImage's try and is
     * absorbed there.
     */
    private void handleCapturePath(String path) {
        Log.d("fin_screen_java", "path: " + path);
        if (path.equals(lastPath)) {
            Log.d("fin_screen_java", "skip duplicate path");
        } else if (isScreenshotPath(path)) {
            Log.d("fin_screen_java", "is from capture screen");
            nativeOnUserCaptureScreen(system.getNativePtr(), path);
        } else {
            Log.d("fin_screen_java", "not from capture screen");
        }
        lastPath = path;
    }

    void setAuthorizer(ResponseCallback authorizer) {
        this.authorizer = authorizer;
    }

    void setBrightnessListener(TouchCallback listener) {
        brightnessListener = listener;
    }

    /**
     * From Android O the query uses Bundle arguments (newest DATE_ADDED first, limit 1). Earlier
     * versions put "limit 1" inside the sort string. Only the first row is read, and the cursor is
     * always closed in finally.
     */
    private void queryLatestImage(Uri uri) {
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = system.getActivity().getContentResolver().query(uri, dataColumns, queryArgs, null);
            } else {
                cursor = system.getActivity().getContentResolver().query(uri, dataColumns, null, null, MediaStore.Images.Media.DATE_ADDED + " desc limit 1");
            }
            if (cursor != null && cursor.moveToFirst()) {
                int path = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                handleCapturePath(cursor.getString(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void stopObserving() {
        if (observing) {
            system.getActivity().getContentResolver().unregisterContentObserver(internalObserver);
            system.getActivity().getContentResolver().unregisterContentObserver(externalObserver);
            observing = false;
        }
    }

    private boolean isScreenshotPath(String path) {
        String lower = path.toLowerCase();
        for (String word : captureKeywords) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the value to 0–1, so 1.7 becomes 1.0 and -1 becomes 0; the window therefore cannot be
     * handed back to the system setting this way. The change is applied only when there is no
     * listener or the listener's onTouch returns true.
     */
    private void applyScreenBrightness(float brightness) {
        if (brightness <= 0) {
            brightness = 0f;
        } else if (brightness >= 1.0f) {
            brightness = 1.0f;
        }
        Bundle args = new Bundle();
        args.putString("rt_package_game_id", system.getAppId());
        if (null == brightnessListener || brightnessListener.onTouch(brightness, args)) {
            WindowManager.LayoutParams params = system.getActivity().getWindow().getAttributes();
            params.screenBrightness = brightness;
            system.getActivity().getWindow().setAttributes(params);
        }
    }

    private void startObserving() {
        if (!observing) {
            system.getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
            system.getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
            observing = true;
        }
    }

    @Override
    protected void _setKeepScreenOn(final boolean enable) {
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("rt_package_game_id", system.getAppId());
                // The flag changes only when there is no listener or onToggle returns true;
                // otherwise the request is silently dropped.
                if (null == brightnessListener || brightnessListener.onToggle(enable, args)) {
                    if (enable) {
                        system.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        system.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        });
    }

    @Override
    protected void _setScreenBrightness(final float brightness) {
        system.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyScreenBrightness(brightness);
            }
        });
    }

    /**
     * Remembers which collection it watches, so each change queries that same URI. onChange runs
     * on the handler thread passed in.
     */
    private final class ScreenObserver extends ContentObserver {

        private final Uri uri;

        ScreenObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("fin_screen_java", "onChange uri: " + uri.toString());
            queryLatestImage(uri);
        }
    }
}
