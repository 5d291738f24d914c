/*
 * Reads package metadata kept under rootDir, with one directory per package id holding a
 * detail.json file and a subdirectory per version. getPackageInfo() parses the detail file and
 * returns the content and detail paths together with the version, game id and optional extra as a
 * Bundle. It returns null when something required is missing. Resolving any path passes the
 * package and version directories to FileUtil.ensureWritableDir and only logs its failures, so a
 * lookup can touch the file system even for a package that is not installed.
 */
package com.syvonix.lib.game.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvonix.lib.game.util.FileUtil;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageManager2 {

    private final File rootDir;
    private final Handler callback = new Handler(Looper.getMainLooper());

    private final WeakHashMap<Runnable, Runnable> callbacks = new WeakHashMap<>();
    private final WeakHashMap<Runnable, Runnable> interceptors = new WeakHashMap<>();

    private final WeakHashMap<Runnable, Runnable> removeInterceptors = new WeakHashMap<>();
    private final WeakHashMap<Runnable, Runnable> progressInterceptors = new WeakHashMap<>();

    private final WeakHashMap<Runnable, Runnable> unpackInterceptors = new WeakHashMap<>();
    private final WeakHashMap<Runnable, Runnable> listeners = new WeakHashMap<>();

    PackageManager2(HttpClientConfig config, ExecutorService service, File rootDir) {
        this.rootDir = rootDir;
    }

    public Bundle getPackageInfo(String packageId) {
        final String detailPath = getDetailPath(packageId);
        final JSONObject json = FileUtil.readJsonFile(detailPath);
        if (json == null) {
            return null;
        }
        // getVersionPath reads and parses the same detail file a second time to find the version.
        final String versionPath = getVersionPath(packageId);
        if (versionPath == null) {
            return null;
        }

        final String version;
        final String gameId;
        String extra;
        try {
            // Version and game id are required, and a JSONException from either makes the lookup
            // return null; the extra entry below is optional.
            version = json.getString("rt_package_version");
            gameId = json.getString("rt_package_game_id");
        } catch (JSONException e) {
            return null;
        }
        try {
            extra = json.getString("rt_package_extra");
        } catch (JSONException e) {
            extra = null;
        }

        // Example: with rootDir /files/app, package g1 and version 1.2 in detail.json, the bundle
        // holds content path /files/app/g1/1.2 and detail path /files/app/g1/detail.json.
        Bundle bundle = new Bundle();
        bundle.putString("rt_package_content_path", versionPath);
        bundle.putString("rt_package_detail_path", detailPath);
        bundle.putString("rt_package_version", version);
        bundle.putString("rt_package_game_id", gameId);
        if (extra != null) {
            bundle.putString("rt_package_extra", extra);
        }
        return bundle;
    }

    private String getVersionPath(String packageId) {
        final String detailPath = getDetailPath(packageId);
        final JSONObject json = FileUtil.readJsonFile(detailPath);
        if (json == null) {
            return null;
        }
        final String version;
        try {
            version = json.getString("rt_package_version");
        } catch (JSONException e) {
            return null;
        }
        return getVersionContentPath(packageId, version);
    }

    private String getVersionContentPath(String packageId, String version) {
        File file = new File(getGameDir(packageId), version);
        try {
            // A failure here is only logged and the path is still returned; GameSession checks
            // that the returned directory exists before using it.
            FileUtil.ensureWritableDir(file);
        } catch (Exception e) {
            Log.e("runtime_manager_package", e.toString());
        }
        return file.getAbsolutePath();
    }

    private String getDetailPath(String packageId) {
        return new File(getGameDir(packageId), "detail.json").getAbsolutePath();
    }

    private File getGameDir(String packageId) {
        File gameDir = new File(rootDir, packageId);
        try {
            FileUtil.ensureWritableDir(gameDir);
        } catch (Exception e) {
            Log.e("runtime_manager_package", e.toString());
        }
        return gameDir;
    }
}
