/*
 * Owns one native game system through nativePtr and drives it with create, start, play and
 * destroy, each accepted only for certain values of state. The native side reports progress
 * through _onPreStateChanged, _onStateChanged and _onStateChangeFailure, which forward to the
 * registered progress listeners. Only _onStateChanged changes state, so the public calls never
 * move it directly. buildEnvironment flattens the options, start options first and then the
 * constructor's defaults, into alternating key and value strings. It is passed to nativeConstruct
 * and again to nativeCreate, so appId and start options set before create() reach the native side.
 */
package com.syvonix.lib.game.jni;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import okhttp3.Cache;

import com.syvonix.lib.game.GameEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameSystemJNI {

    private native static void NativeInit(ClassLoader classLoader);

    static {
        // Registers this class's native side with its class loader, then initialises Context2DJNI,
        // BatteryJNI and VibrateJNI, so loading this class prepares all four.
        NativeInit(GameSystemJNI.class.getClassLoader());
        Context2DJNI.NativeInit();
        BatteryJNI.NativeInit();
        VibrateJNI.NativeInit();
    }

    private native static String NativeVersionName();

    public static String getCoreVersion() { return NativeVersionName(); }

    private native long nativeConstruct(Context context, String packagePath, String[] environment);

    private native void nativeDestruct(long system);

    private native boolean nativeCreate(long system, String[] environment);

    private native boolean nativeStart(long system, String rootPath);

    private native boolean nativePlay(long system);

    private native boolean nativeDestroy(long system);

    /**
     * Literal "true" and "false" strings written as boolean option values.
     */
    private final static String falseString = String.valueOf(false);
    private final static String trueString = String.valueOf(true);
    private long nativePtr;

    private GameEngine.ErrorCallback errorListener;
    private GameEngine.MessageCallback queryExitListener;
    private final List<GameEngine.ProgressListener> stateListeners = new ArrayList<>();
    // 0: unavailable, 1: waiting, 2: running, 3: played
    private int state = 0;

    @InvokeByNative
    private void _onPreStateChanged(int state) {
        // Iterates over a copy, so a listener may add listeners during onComplete. oldState is
        // still the state before the change, because this.state is only updated in
        // _onStateChanged.
        final List<GameEngine.ProgressListener> listeners = new ArrayList<>(stateListeners);
        final int oldState = this.state;
        for (GameEngine.ProgressListener listener : listeners) {
            listener.onComplete(oldState, state);
        }
    }

    @InvokeByNative
    private void _onStateChanged(int state) {
        final int preState = this.state;
        // State is stored before the listeners run, so a listener calling create, start or play
        // already sees the new state.
        this.state = state;
        for (GameEngine.ProgressListener listener : stateListeners) {
            listener.onProgress(preState, state);
        }
    }

    @InvokeByNative
    private void _onStateChangeFailure(int state, String message) {
        // A failed change leaves state as it was. Listeners get the current state, the attempted
        // state and the native message wrapped in a Throwable.
        final int preState = this.state;
        for (GameEngine.ProgressListener listener : stateListeners) {
            listener.onProgressFailure(preState, state, new Throwable(message));
        }
    }

    @InvokeByNative
    private void _onFatalError(String description) {
        if (errorListener != null) {
            errorListener.onError(description);
        }
    }

    @InvokeByNative
    private void _onJniGameQueryExit(String description) {
        if (queryExitListener != null) {
            queryExitListener.onMessage(appId, description);
        } else {
            // Without a listener, an exit request from the game destroys the system at once.
            destroy();
        }
    }

    final Activity activity;
    private final Bundle defaultOptions;
    /**
     * Checked before defaultOptions in every option lookup; null until setStartOptions is called.
     */
    Bundle startOptions;
    String appId;
    /**
     * Set by each buildEnvironment call and reset to 0 after a successful destroy.
     */
    int pixelRatio;
    private final Cache httpCache;

    public GameSystemJNI(Activity activity, Bundle options) {
        this.activity = activity;
        this.defaultOptions = options;

        // Built before appId and start options are set, so this environment holds only default
        // options and an empty app id.
        nativePtr = nativeConstruct(activity, activity.getApplicationInfo().publicSourceDir, buildEnvironment());
        Log.i("fin_game_system_jni", "GameSystem constructed: 0x" + Long.toHexString(nativePtr));

        final int limitSize = options.getInt("rt_game_http_cache_limit_storage");
        final String cachePath = options.getString("rt_game_http_cache_path");
        // The limit option is in megabytes: 50 gives 1024 * 1024 * 50 = 52,428,800 bytes, and a
        // missing int option reads as 0.
        this.httpCache = new Cache(new File(cachePath), 1024 * 1024L * limitSize);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees the native system when the object is collected; nativePtr is cleared afterwards,
        // so getNativePtr then returns 0.
        nativeDestruct(nativePtr);
        Log.i("fin_game_system_jni", "GameSystem destructed : 0x" + Long.toHexString(nativePtr));
        nativePtr = 0L;
    }

    private void reset() {
        this.startOptions = null;
        this.pixelRatio = 0;
        this.appId = null;
    }

    public void addStateListener(GameEngine.ProgressListener listener) {
        if (listener != null)
            this.stateListeners.add(listener);
    }

    public void setErrorListener(GameEngine.ErrorCallback listener) {
        this.errorListener = listener;
    }

    public void setQueryExitListener(GameEngine.MessageCallback listener) {
        this.queryExitListener = listener;
    }

    public void setStartOptions(Bundle options) {
        startOptions = options;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    public void runOnUi(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public void create() {
        if (this.state == 0) {
            // Passes a freshly built environment so that appId and start options set since
            // construction are included. The return value is ignored; the new state arrives only
            // through _onStateChanged.
            nativeCreate(nativePtr, buildEnvironment());
        } else if (this.state == 1) {
            Log.w("fin_game_system_jni", "GameSystem has been created");
        } else {
            Log.w("fin_game_system_jni", "create failed, state should be GAME_STATE_UNAVAILABLE");
        }
    }

    public void start(String rootPath) {
        if (this.state == 1) {
            nativeStart(nativePtr, rootPath);
        } else if (this.state == 2) {
            Log.w("fin_game_system_jni", "GameSystem has been started");
        } else {
            Log.w("fin_game_system_jni", "start failed, state should be GAME_STATE_WAITING");
        }
    }

    public void play() {
        // Play is accepted while waiting as well as running, so it may be called before start.
        if (this.state == 1 || this.state == 2) {
            nativePlay(nativePtr);
        } else if (this.state == 3) {
            Log.w("fin_game_system_jni", "GameSystem has been played");
        } else {
            Log.w("fin_game_system_jni", "play failed, state should be GAME_STATE_WAITING or GAME_STATE_RUNNING");
        }
    }

    public void destroy() {
        // There is nothing to tear down while unavailable.
        if (this.state == 0) {
            return;
        }
        // Per-game fields are cleared only when the native destroy reports success; on failure
        // they are kept.
        if (nativeDestroy(nativePtr)) {
            reset();
        }
    }


    public boolean isStarted(){
        return 2 == state || 3 == state;
    }

    private boolean getBooleanOption(String key) {
        // Returns true if either bundle holds true, so a start option of false cannot switch off a
        // default of true.
        boolean option = startOptions != null && startOptions.getBoolean(key);
        if (!option) {
            option = defaultOptions != null && defaultOptions.getBoolean(key);
        }
        return option;
    }

    private int getIntOption(String key, int defaultValue) {
        // Zero counts as unset at each level. A start value of 0 with a default of 30 gives 30,
        // and 0 in both gives defaultValue, so an explicit 0 only survives when defaultValue is 0.
        int result = startOptions != null ? startOptions.getInt(key) : 0;
        if (result == 0) {
            result = defaultOptions != null ? defaultOptions.getInt(key) : 0;
        }
        return result == 0 ? defaultValue : result;
    }

    public String getOption(String key) {
        String result = startOptions == null ? null : startOptions.getString(key);
        // An empty start value also falls through to the defaults, and the result may still be
        // null.
        if (TextUtils.isEmpty(result)) {
            result = defaultOptions == null ? null : defaultOptions.getString(key);
        }
        return result;
    }

    private void addBooleanOption(List<String> result, String key, String mapKey, String defaultValue) {
        final boolean option = getBooleanOption(key);
        result.add(mapKey);
        // A false option writes defaultValue rather than "false"; every caller here passes
        // falseString.
        result.add(option ? trueString : defaultValue);
    }

    private void addIntOption(List<String> result, String key, String mapKey, int defaultValue) {
        final int option = getIntOption(key, defaultValue);
        result.add(mapKey);
        result.add("" + option);
    }

    private void addOptionString(List<String> result, String key, String mapKey, String defaultValue) {
        final String option = getOption(key);
        result.add(mapKey);
        result.add(option != null ? option : defaultValue);
    }

    /**
     * Returns alternating key and value strings. Some keys, such as the entry script and
     * encryption keys, may appear once per value.
     */
    private String[] buildEnvironment() {
        final List<String> result = new ArrayList<>();

        // Activity.getDisplay needs API 30 (R); older versions use the window manager's default
        // display.
        final Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
        result.add("_rt_game_env_display_refresh_rate");
        result.add(String.valueOf(display.getRefreshRate()));

        String coreAssetsPath = getOption("rt_core_assets_path");
        if (TextUtils.isEmpty(coreAssetsPath)) {
            coreAssetsPath = "finfile:/";
        }
        result.add("_rt_game_env_core_assets_dir");
        result.add(coreAssetsPath);

        result.add("_rt_game_env_plugin_root_dir");
        // Read from the default options only; start options are ignored here.
        result.add(defaultOptions.getString("rt_runtime_storage_path_plugin"));

        result.add("_rt_game_env_app_id");
        // Empty until setAppId is called, as on the construction call.
        result.add(this.appId == null ? "": this.appId);

        result.add("_rt_game_env_core_version");
        result.add(GameSystemJNI.getCoreVersion());

        String key = getOption("rt_game_start_opt_jsc_secret_key");
        Map<String, String> resourceEncryptInfo = new HashMap<>();
        if (!TextUtils.isEmpty(key)) {
            // Maps the pattern ".jsc$" to the secret key. Without a key the map stays empty and no
            // encryption pairs are written.
            resourceEncryptInfo.put(".jsc$", key);
        }
        for (Map.Entry<String, String> stringStringEntry : resourceEncryptInfo.entrySet()) {
            result.add("_rt_game_env_resource_encrypt_info_key");
            result.add(stringStringEntry.getKey());
            result.add("_rt_game_env_resource_encrypt_info_value");
            result.add(stringStringEntry.getValue());
        }

        key = getOption("rt_game_start_opt_custom_search_path");
        if (!TextUtils.isEmpty(key)) {
            // An absolute path must name an existing directory; otherwise the pair is still
            // written, with an empty value.
            if (key.startsWith("/")) {
                if (!new File(key).isDirectory()) {
                    Log.w("fin_game_system_jni", "invalid search dir: " + key);
                    key = "";
                }
            } else if (key.startsWith("finfile:/")) {
                // Paths with the finfile:/ prefix are passed on unchanged, without a check.
                Log.i("fin_game_system_jni", "skip skip path check");
            } else {
                // Relative paths are resolved against rt_core_root_path, start options first. Root
                // /data/game and path res give /data/game/res if that directory exists. Without a
                // root, the path is prefixed with finfile:/ instead.
                String rootDir = startOptions == null ? null : startOptions.getString("rt_core_root_path");
                if (TextUtils.isEmpty(rootDir))
                    rootDir = defaultOptions.getString("rt_core_root_path");
                if (TextUtils.isEmpty(rootDir)) {
                    key = "finfile:/" + key;
                } else {
                    File dir = new File(rootDir, key);
                    if (dir.isDirectory())
                        key = dir.getAbsolutePath();
                    else {
                        Log.w("fin_game_system_jni", "invalid search dir: " + key);
                        key = "";
                    }
                }
            }
            result.add("_rt_game_env_resource_search_paths");
            result.add(key);
        }

        addOptionString(result, "rt_game_start_opt_launch_options",
                "_rt_game_env_launch_option", "");

        addOptionString(result, "rt_game_user_id",
                "_rt_game_env_user_id", "");

        addOptionString(result, "rt_package_content_path",
                "_rt_game_env_app_package_dir", "");

        key = getOption("rt_package_content_path");
        // The config path is game.json inside the package content directory, made absolute.
        final File packageJson = new File(key, "game.json");
        result.add("_rt_game_env_app_config_path");
        key = packageJson.getAbsolutePath();
        result.add(TextUtils.isEmpty(key) ? "" : key);

        addOptionString(result, "rt_package_detail_path",
                "_rt_game_env_app_detail_path", "");

        addOptionString(result, "rt_user_game_temp_path",
                "_rt_game_env_app_temp_dir", "");

        addOptionString(result, "rt_user_game_data_path",
                "_rt_game_env_app_user_data_dir", "");

        addOptionString(result, "rt_core_root_path",
                "_rt_game_env_core_root_dir", "");

        // Kept in the field as well as sent, and defaults to 1.
        this.pixelRatio = getIntOption("rt_game_start_opt_pixel_ratio", 1);
        result.add("_rt_game_env_surface_pixel_ratio");
        result.add(String.valueOf(this.pixelRatio));

        result.add("_rt_game_env_app_start_time");
        result.add(String.valueOf(System.currentTimeMillis()));

        // Both size limits are in megabytes and default to 500 when unset or 0.
        int limitSize = getIntOption("rt_game_start_opt_limit_download_content_size", 500);
        result.add("_rt_game_env_download_content_size_limit_mb");
        result.add(String.valueOf(limitSize));

        limitSize = getIntOption("rt_game_start_opt_limit_user_storage", 500);
        result.add("_rt_game_env_app_storage_limit_mb");
        result.add(String.valueOf(limitSize));

        // The custom entry script comes first, then game.js unless disabled. With no custom entry
        // and the default disabled, no entry pair is written at all.
        final List<String> jsEntries = new ArrayList<>();
        key = getOption("rt_game_start_opt_custom_js_entry");
        if (!TextUtils.isEmpty(key)) jsEntries.add(key);
        if (!getBooleanOption("rt_game_start_opt_disable_default_js_entry"))
            jsEntries.add("game.js");
        for (int i = 0; i < jsEntries.size(); i++) {
            result.add("_rt_game_env_entry_script_paths");
            result.add(jsEntries.get(i));
        }

        addIntOption(result, "rt_game_debug_option_enable_debugger_port",
                "_rt_game_env_debug_enable_debugger_port", 0);

        addBooleanOption(result, "rt_game_debug_option_enable_debugger_waiting",
                "_rt_game_env_debug_enable_debugger_waiting", falseString);

        addBooleanOption(result, "rt_game_debug_option_enable_fps",
                "_rt_game_env_debug_enable_fps", falseString);

        addBooleanOption(result, "rt_game_debug_option_enable_v_console",
                "_rt_game_env_debug_enable_v_console", falseString);

        addBooleanOption(result, "rt_runtime_enable_third_script",
                "_rt_game_env_enable_third_script", falseString);

        addBooleanOption(result, "rt_runtime_enable_timing_log",
                "_rt_game_env_enable_timing_log", falseString);


        // Each network timeout defaults to 60 * 1000 = 60000 when unset or 0.
        addIntOption(result, "rt_game_network_timeout_download",
                "_rt_game_env_network_timeout_download", 60 * 1000);

        addIntOption(result, "rt_game_network_timeout_upload",
                "_rt_game_env_network_timeout_upload", 60 * 1000);

        addIntOption(result, "rt_game_network_timeout_web_socket",
                "_rt_game_env_network_timeout_web_socket", 60 * 1000);

        addIntOption(result, "rt_game_network_timeout_xml_http_request",
                "_rt_game_env_network_timeout_xml_http_request", 60 * 1000);

        addBooleanOption(result, "rt_game_start_opt_webgl_context_force_alpha",
                "_rt_game_env_webgl_context_force_alpha", falseString);

        addOptionString(result, "rt_game_base_library_path",
                "_rt_game_base_library_path", "");

        addOptionString(result, "rt_game_encrypted_timestamp",
                "_rt_game_encrypted_timestamp", "");

        // These three pairs are written only when non-empty, unlike the addOptionString pairs,
        // which always write their key with an empty fallback.
        key = getOption("rt_game_start_opt_company_name");
        if (!TextUtils.isEmpty(key)) {
            result.add("_rt_game_env_company_name");
            result.add(key);
        }
        key = getOption("rt_game_start_opt_company_id");
        if (!TextUtils.isEmpty(key)) {
            result.add("_rt_game_env_company_id");
            result.add(key);
        }
        key = getOption("rt_game_start_opt_statistics_service_id");
        if (!TextUtils.isEmpty(key)) {
            result.add("_rt_game_env_statistics_service_id");
            result.add(key);
        }

        final String[] environment = new String[result.size()];
        result.toArray(environment);
        return environment;
    }

    public Cache getHttpCache() {
        return httpCache;
    }

    public long getNativePtr() {
        return nativePtr;
    }
}
