/*
 * Builds a JSON description of the device, display, permissions and settings for the native
 * runtime, and ties a native object's lifetime to the game system's state changes. _getSystemInfo
 * takes view sizes from the host view and the activity's decor view and divides them by
 * pixelRatio. It gets pixel insets from getSafeArea and turns them into offsets relative to the
 * content view, then adds battery, locale, permission and connectivity fields. getSafeArea reads
 * the display cutout on API 28 and later, and before that picks a reflection or feature probe by
 * manufacturer string.
 */
package com.syvonix.lib.game.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.SystemInfoJNI;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取本机系统信息
 */

public class SystemInfoProvider extends SystemInfoJNI {
    /**
     * Supplies the content view whose size is reported as screenWidth/screenHeight and
     * windowWidth/windowHeight.
     */
    final GameSystemImpl host;
    /**
     * Supplies the activity and the native pointer passed to nativeCreate and nativeDestroy.
     */
    final GameSystemJNI gameSystem;

    public SystemInfoProvider(final GameSystemImpl host, final GameSystemJNI system) {
        this.host = host;
        gameSystem = system;

        // The native object is created only on the transition from state 0 to 1 and destroyed
        // whenever the new state is 0; other transitions, failures and completions are ignored.
        system.addStateListener(new GameEngine.ProgressListener() {

            @Override
            public void onProgress(int oldState, int state) {
                if (oldState == 0 && state == 1) {
                    SystemInfoProvider.this.nativeCreate(gameSystem.getNativePtr());
                } else if (state == 0) {
                    SystemInfoProvider.this.nativeDestroy(gameSystem.getNativePtr());
                }
            }

            @Override
            public void onProgressFailure(int oldState, int state, Throwable throwable) {
            }

            @Override
            public void onComplete(int oldState, int state) {
            }
        });
    }

    @SuppressLint("InternalInsetResource")
    private static int getStatusBarHeight(final Activity activity) {
        // getIdentifier returns 0 when the resource is not found, so -1 is returned in that case.
        int result = -1;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Converts pixels to dp by dividing by density and truncating, e.g. 72 px at density 2.75
     * gives 26.18, reported as 26.
     */
    private static int getStatusBarHeightDp(final Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        float density = resources.getDisplayMetrics().density;
        return (int) (height / density);
    }

    /**
     * Any exception from loading the class, finding the method or invoking it yields false.
     */
    private static boolean hasHuaweiNotch(final Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean)get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Before API 28 the LOCATION_MODE secure setting is read, and a missing setting is logged and
     * reported as off; from API 28 LocationManager answers directly.
     */
    private static boolean isLocationEnabled2(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            boolean locationMode = false;
            try {
                locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode;
        } else {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        }
    }

    private static boolean isWifiEnabled(final Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager counts as Wi-Fi disabled.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    protected String _getSystemInfo(int pixelRatio) {
        Log.v("fin_runtime_system_info", "call getSystemInfo");
        View rootView = host.getView();
        int contentWidth = rootView.getWidth();
        int contentHeight = rootView.getHeight();
        Activity activity = gameSystem.getActivity();
        View decor = activity.getWindow().getDecorView();
        int windowWidth = decor.getWidth() / pixelRatio;
        int windowHeight = decor.getHeight() / pixelRatio;
        // A view that has not been laid out reports 0, so the decor size in pixels is used
        // instead, before the division below.
        if (contentHeight <= 0) {
            contentHeight = decor.getHeight();
        }
        if (contentWidth <= 0) {
            contentWidth = decor.getWidth();
        }
        int screenWidth = contentWidth / pixelRatio;
        int screenHeight = contentHeight / pixelRatio;
        // the safe area is computed in pixels, then scaled down
        Rect safe = getSafeArea(activity, contentWidth, contentHeight);
        safe.left /= pixelRatio;
        safe.right /= pixelRatio;
        safe.top /= pixelRatio;
        safe.bottom /= pixelRatio;

        int[] location = new int[2];
        // The content view's offset inside the window is needed to know how much of each edge
        // inset the content already clears.
        rootView.getLocationInWindow(location);
        int screenX = location[0] / pixelRatio;
        int screenY = location[1] / pixelRatio;
        // Each inset is reduced by the gap between the content and that window edge and clamped at
        // 0, e.g. safe.top 30 with screenY 24 gives 6, and with screenY 40 gives 0.
        int safeLeft = safe.left < screenX ? 0 : safe.left - screenX;
        int safeTop = safe.top < screenY ? 0 : safe.top - screenY;
        // This is the gap from the content's right edge to the window's right edge, e.g.
        // windowWidth 412, screenX 0, screenWidth 412 gives 0, so safeRight equals safe.right.
        int safeRightOff = windowWidth - screenX - screenWidth;
        int safeRight = safe.right < safeRightOff ? 0 : safe.right - safeRightOff;
        int safeBottomOff = windowHeight - screenY - screenHeight;
        int safeBottom = safe.bottom < safeBottomOff ? 0 : safe.bottom - safeBottomOff;

        try {
            JSONObject root = new JSONObject();
            root.put("batteryLevel", BatteryReceiver.level);
            root.put("brand", Build.BRAND);
            root.put("cameraAuthorized", hasPermission(activity, Manifest.permission.CAMERA));
            root.put("runtimeVersion", GameSystemJNI.getCoreVersion());
            root.put("deviceOrientation", getDeviceOrientation(activity));
            root.put("language", Locale.getDefault().getLanguage());
            root.put("locationAuthorized", hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION));
            root.put("locationEnabled", isLocationEnabled2(activity));
            root.put("microphoneAuthorized", hasPermission(activity, Manifest.permission.RECORD_AUDIO));
            root.put("model", Build.MODEL);
            root.put("notificationAuthorized", hasNotificationPermission(activity));
            root.put("pixelRatio", pixelRatio);
            root.put("platform", "android");
            root.put("screenWidth", screenWidth);
            root.put("screenHeight", screenHeight);
            root.put("deviceWidth", windowWidth);
            root.put("deviceHeight", windowHeight);
            JSONObject safeJson = new JSONObject();
            safeJson.put("left", safeLeft);
            safeJson.put("top", safeTop);
            // right and bottom are coordinates rather than insets, e.g. screenWidth 400, safeLeft
            // 10 and safeRight 20 give right 380 and width 370.
            safeJson.put("right", screenWidth - safeRight);
            safeJson.put("bottom", screenHeight - safeBottom);
            safeJson.put("width", screenWidth - safeRight - safeLeft);
            safeJson.put("height", screenHeight - safeBottom - safeTop);
            root.put("safeArea", safeJson);
            // Unlike the other sizes this value is converted with the display density, not with
            // pixelRatio.
            root.put("statusBarHeight", getStatusBarHeightDp(activity));
            root.put("system", "Android " + Build.VERSION.RELEASE);
            // windowWidth/windowHeight repeat the content size, while deviceWidth/deviceHeight
            // carry the decor size.
            root.put("windowWidth", screenWidth);
            root.put("windowHeight", screenHeight);
            root.put("wifiEnabled", isWifiEnabled(activity));
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSON put throws, so callers can receive null.
        return null;
    }

    /**
     * Reflection probe with an integer feature argument; any failure yields false.
     */
    private static boolean hasVivoNotch() {
        boolean ret = false;
        try {
            Class clazz = Class.forName("android.util.FtFeature");
            Method method = clazz.getMethod("isFeatureSupport", int.class);
            ret = (boolean)method.invoke(clazz, 32);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads a system property through reflection with default 0, and only the value 1 counts as a
     * notch.
     */
    private static boolean hasXiaomiNotch() {
        int ret = 0;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getInt", String.class, int.class);
            ret = (int)method.invoke(clazz, "ro.miui.notch", 0);
        } catch (Exception e) {
        }
        return ret == 1;
    }

    /**
     * Returns pixel insets as a Rect in left, top, right, bottom order, all zero when no notch is
     * detected.
     */
    private static Rect getSafeArea(final Activity activity, int width, int height) {
        int notchWidth = 0;
        int notchHeight = 0;
        int notchLeft = 0;
        int notchRight = 0;
        View decor = activity.getWindow().getDecorView();
        // From API 28 the cutout's safe insets are used, and a null insets object or cutout leaves
        // all four at zero after a warning.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null) {
                    notchLeft = displayCutout.getSafeInsetLeft();
                    notchRight = displayCutout.getSafeInsetRight();
                    // The top inset is kept in notchWidth and the bottom inset in notchHeight,
                    // matching the Rect constructor's argument order at the end.
                    notchWidth = displayCutout.getSafeInsetTop();
                    notchHeight = displayCutout.getSafeInsetBottom();
                } else {
                    Log.w("fin_runtime_system_info", "displayCutout is null");
                }
            } else {
                Log.w("fin_runtime_system_info", "rootWindowInsets is null");
            }
        } else {
            // before Android P the notch is detected through vendor-specific APIs
            final String manufacturer = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(manufacturer)) {
                // Holds the notch depth in pixels from the manufacturer-specific probe; an
                // unmatched manufacturer or a failed probe leaves it 0 and returns an empty Rect.
                int notchSafeHeight = 0;
                if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                    if (hasHuaweiNotch(activity)) {
                        notchSafeHeight = getHuaweiNotchHeight(activity);
                    }
                } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                    if (hasXiaomiNotch()) {
                        notchSafeHeight = getStatusBarHeight(activity);
                    }
                } else if (manufacturer.equalsIgnoreCase("oppo")) {
                    if (activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                       notchSafeHeight = 80;
                    }
                } else if (manufacturer.equalsIgnoreCase("vivo")) {
                    if (hasVivoNotch()) {
                        // Converts a dp value to pixels rounding to nearest, e.g. density 3.0
                        // gives 81.5, stored as 81.
                        notchSafeHeight = (int) (activity.getResources().getDisplayMetrics().density * 27.0F + 0.5f);
                    }
                }
                if (notchSafeHeight == 0) {
                    Log.d("fin_runtime_system_info", "_getSystemInfo: current device has no notch");
                    return new Rect(0, 0, 0, 0);
                }
                WindowManager manager = activity.getWindowManager();
                if (manager == null) {
                    Log.e("fin_runtime_system_info", "WindowManager no service, get safe area error");
                    return new Rect(0, 0, 0, 0);
                }
                Display display = manager.getDefaultDisplay();
                if (display == null) {
                    Log.e("fin_runtime_system_info", "getDefaultDisplay fail, get safe area error");
                    return new Rect(0, 0, 0, 0);
                }
                int[] location = new int[2];
                // The decor view's position on screen tells how far its edges already sit from the
                // screen edges.
                decor.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                Point screen = new Point();
                display.getRealSize(screen);
                // Rotation selects the edge holding the notch, and only the part of the notch
                // depth not already covered by that gap becomes an inset, e.g. in ROTATION_0 with
                // depth 80 and y 0 the top inset is 80, while y 100 gives none.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        if (y < notchSafeHeight) {
                            notchWidth = notchSafeHeight - y;
                        }
                        break;
                    case Surface.ROTATION_90:
                        if (x < notchSafeHeight) {
                            notchLeft = notchSafeHeight - x;
                        }
                        break;
                    case Surface.ROTATION_180:
                        // The bottom gap is the screen height minus the decor's top position and
                        // its height.
                        if (screen.y - y - decor.getHeight() < notchSafeHeight) {
                            notchHeight = notchSafeHeight - (screen.y - y - decor.getHeight());
                        }
                        break;
                    case Surface.ROTATION_270:
                        // No break is needed because this is the last case; other rotation values
                        // leave every inset at zero.
                        if (screen.x - x - decor.getWidth() < notchSafeHeight) {
                            notchRight = notchSafeHeight - (screen.x - x - decor.getWidth());
                        }
                }
            }
        }
        return new Rect(notchLeft, notchWidth, notchRight, notchHeight);
    }

    /**
     * Reads index 1 of the returned size array as the notch height; a null array or any exception
     * gives -1.
     */
    private static int getHuaweiNotchHeight(final Activity activity) {
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            int[] ret = (int[])get.invoke(HwNotchSizeUtil);
            if (ret == null) {
                return -1;
            }
            return ret[1];
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean hasPermission(Activity activity, String permission) {
        // Delegates the check to CompatUtil and reports true only for PERMISSION_GRANTED.
        return com.syvonix.lib.game.util.CompatUtil.checkPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasNotificationPermission(Activity activity) {
        return com.syvonix.lib.game.util.CompatUtil.isNotificationEnabled(activity);
    }

    /**
     * Every orientation other than portrait or landscape, including undefined, maps to
     * "undefined".
     */
    @SuppressLint("SwitchIntDef")
    private static String getDeviceOrientation(Activity activity) {
        Configuration c = activity.getResources().getConfiguration();
        switch (c.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
        }
        return "undefined";
    }
}
