/*
 * Builds the game runtime. It resolves five storage directories, each from a config key or from a
 * default under the app's files or cache directory, and passes each to FileUtil.ensureWritableDir.
 * It then builds the HTTP, user data and package helpers, and the user data and package helpers
 * get the same single-thread executor. create() is the entry point and reports either the new
 * runtime or any construction failure through its callback. launch() copies the caller's launch
 * arguments, adds asset, plugin and HTTP cache entries, and hands the result to a new GameSession
 * backed by GameSystemImpl.
 */
package com.syvonix.lib.game.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syvonix.lib.game.GameLoader;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameRuntime implements GameLoader {

    /**
     * Held weakly so the runtime never keeps the context alive; set by create() and read through
     * getAppContext().
     */
    private static WeakReference<Context> appContext;

    private final File cacheDir;
    private final File appDir;
    private final File coreDir;
    private final File userDir;
    private final File pluginDir;

    private final PackageManager2 packageManager;
    private final UserDataManager userManager;

    private final HttpClientConfig httpConfig;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Runs once when the class initializes, so the native core is loaded before the
        // constructor's getVersion() call reaches GameSystemJNI.
        System.loadLibrary("fingame");
    }

    public GameRuntime(Context appContext2, Bundle config) throws FileNotFoundException, IllegalAccessException {
        Log.v("fin_game_runtime", "GameRuntime()");
        // A missing config becomes an empty bundle, so every getString below returns null and each
        // directory takes its default.
        if (config == null) {
            config = new Bundle();
        }

        final String appPath = config.getString("rt_runtime_storage_path_app");
        if (appPath != null) {
            appDir = new File(appPath);
        } else {
            appDir = new File(appContext2.getFilesDir(), "app");
        }
        FileUtil.ensureWritableDir(appDir);

        final String userPath = config.getString("rt_runtime_storage_path_user");
        if (userPath != null) {
            userDir = new File(userPath);
        } else {
            userDir = new File(appContext2.getFilesDir(), "user");
        }
        FileUtil.ensureWritableDir(userDir);

        // The cache directory has to be resolved before httpConfig, which is built from its
        // absolute path.
        final String cachePath = config.getString("rt_runtime_storage_path_cache");
        if (cachePath != null) {
            cacheDir = new File(cachePath);
        } else {
            cacheDir = appContext2.getCacheDir();
        }
        FileUtil.ensureWritableDir(cacheDir);

        httpConfig = new HttpClientConfig(cacheDir.getAbsolutePath());

        final String corePath = config.getString("rt_runtime_storage_path_core");
        if (corePath != null) {
            coreDir = new File(corePath);
        } else {
            coreDir = new File(appContext2.getFilesDir(), "core");
        }
        FileUtil.ensureWritableDir(coreDir);

        final String pluginPath = config.getString("rt_runtime_storage_path_plugin");
        if (pluginPath != null) {
            pluginDir = new File(pluginPath);
        } else {
            pluginDir = new File(appContext2.getFilesDir(), "plugin");
        }
        FileUtil.ensureWritableDir(pluginDir);

        Log.i("fin_game_runtime", "FinGame version: " + getVersion());

        userManager = new UserDataManager(executor, cacheDir, userDir);
        packageManager = new PackageManager2(httpConfig, executor, appDir);
    }

    public static void create(Context appContext, Bundle config, ConnectCallback callback) {
        try {
            // The context reference is stored before construction, so getAppContext() returns it
            // even when the constructor then throws and the error goes to onError.
            GameRuntime.appContext = new WeakReference<>(appContext);
            callback.onConnected(new GameRuntime(appContext, config));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    @Override
    public Bundle fetchBundle(String userId, String gameId) {
        return userManager.ensureUserDirs(userId, gameId);
    }

    @Override
    public void launch(Activity activity, Bundle launchArgs, LoadCallback callback) {
        try {
            // Copies the launch arguments so the entries added below do not change the caller's
            // bundle.
            Bundle defParams = new Bundle(launchArgs);

            defParams.putString("rt_core_assets_path", "finfile:/");
            defParams.putString("rt_runtime_storage_path_plugin", pluginDir.getAbsolutePath());

            // Keeps a caller-supplied cache limit and otherwise uses 200; the cache path likewise
            // keeps the caller's value and otherwise falls back to the runtime cache directory.
            defParams.putInt("rt_game_http_cache_limit_storage", launchArgs.getInt("rt_game_http_cache_limit_storage", 200));
            defParams.putString("rt_game_http_cache_path", defParams.getString("rt_game_http_cache_path", cacheDir.getAbsolutePath()));
            final GameSession session = new GameSession(activity, defParams, packageManager, userManager);
            callback.onLoaded(session);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    public String getVersion() {
        return GameSystemJNI.getCoreVersion();
    }

    public static Context getAppContext() {
        // Returns null when create() has not run yet or the context has been garbage-collected.
        return appContext != null ? appContext.get() : null;
    }
}
