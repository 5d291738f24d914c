/*
 * Wraps a GameEngine, by default a GameSystemImpl, and forwards most calls to it unchanged.
 * sendEvent() first completes the event bundle. When no package content path was given, it fills
 * in the content and detail paths from PackageManager2. It then adds per-user temp, data and local
 * storage paths from UserDataManager, and only after that forwards to the engine. The session
 * registers itself as the engine's progress listener and records each play through
 * UserDataManager, using the gameId kept from the last successful sendEvent() and the user id from
 * the event bundle or the launch arguments.
 */
package com.syvonix.lib.game.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.device.GameSystemImpl;

import java.io.File;

public class GameSession implements GameEngine, GameEngine.ProgressListener {

    private final GameEngine game;
    private final PackageManager2 packageManager;
    private final UserDataManager userManager;

    private Bundle extras;
    private final Bundle launchArgs;

    private String gameId;

    /**
     * Registers this session as progress listener before anything else, so onProgress receives the
     * engine's progress calls.
     */
    GameSession(GameEngine game, Bundle launchArgs, PackageManager2 packageManager, UserDataManager userManager) {
        this.game = game;
        this.game.setProgressListener(this);

        this.launchArgs = launchArgs;

        this.packageManager = packageManager;
        this.userManager = userManager;
    }

    GameSession(Activity activity, Bundle params, PackageManager2 packageMgr2, UserDataManager userMgr) {
        this(new GameSystemImpl(activity, params), params, packageMgr2, userMgr);
    }

    /**
     * @param gameId      游戏id
     * @param launchArgs  启动参数
     * @return 启动结果
     */
    @Override
    public boolean sendEvent(String gameId, Bundle launchArgs) {
        if (launchArgs == null) {
            launchArgs = new Bundle();
        }
        // extras keeps a reference to the caller's bundle, so the paths added below are written
        // into that bundle itself.
        extras = launchArgs;

        // Package paths are looked up only when neither the event nor the launch arguments carry a
        // content path; when either does, no detail path is added either.
        if (!extras.containsKey("rt_package_content_path") && !this.launchArgs.containsKey("rt_package_content_path")) {
            Bundle info = packageManager.getPackageInfo(gameId);
            if (info == null) {
                Log.e("fin_game_handle", "game is damaged, id: " + gameId);
                return false;
            }

            // Both paths must exist on disk; a missing content directory or a missing detail file
            // makes the event fail before any user directory is created.
            final String appPath = info.getString("rt_package_content_path");
            if (appPath == null || !new File(appPath).exists()) {
                Log.e("fin_game_handle", "appPath is not exist");
                return false;
            }
            extras.putString("rt_package_content_path", appPath);

            final String detailPath = info.getString("rt_package_detail_path");
            if (detailPath == null || !new File(detailPath).exists()) {
                Log.e("fin_game_handle", "detailPath is not exist");
                return false;
            }
            extras.putString("rt_package_detail_path", detailPath);
        }

        // Checked after the package paths, so a call with no user id may already have written
        // package paths into the caller's bundle before returning false.
        final String userId = getStringParam("rt_game_user_id");
        if (userId == null) {
            Log.e("fin_game_handle", "KEY_GAME_USER_ID not set");
            return false;
        }

        Bundle userBundle = userManager.ensureUserDirs(userId, gameId);
        if (userBundle == null) {
            Log.e("fin_game_handle", "game data path not exist");
            return false;
        }

        final String tempPath = userBundle.getString("rt_user_game_temp_path");
        final String dataPath = userBundle.getString("rt_user_game_data_path");
        final String localStoragePath = userBundle.getString("rt_user_game_local_storage_path");
        // Paths the caller already put in the event bundle win over the ones from UserDataManager.
        if (!extras.containsKey("rt_user_game_temp_path")) {
            extras.putString("rt_user_game_temp_path", tempPath);
        }
        if (!extras.containsKey("rt_user_game_data_path")) {
            extras.putString("rt_user_game_data_path", dataPath);
        }
        if (!extras.containsKey("rt_user_game_local_storage_path")) {
            extras.putString("rt_user_game_local_storage_path", localStoragePath);
        }

        // gameId changes only after every check has passed, so a failed call leaves the previous
        // value for onProgress.
        this.gameId = gameId;

        return game.sendEvent(gameId, extras);
    }

    @Override
    public View getView() {
        return game.getView();
    }

    // Looks the key up in the event extras first, then falls back to the launch arguments.
    String getStringParam(String key) {
        // An empty string counts as missing too: extras holding "" for a key yields the
        // launch-argument value, which may itself be null.
        String value;
        if (this.extras == null) {
            value = null;
        } else {
            value = this.extras.getString(key);
        }
        if (TextUtils.isEmpty(value)) {
            value = launchArgs != null ? launchArgs.getString(key) : null;
        }
        return value;
    }

    @Override
    public void start3() {
        game.start3();
    }

    @Override
    public void load(String path) {
        game.load(path);
    }

    @Override
    public void setFrameListener(FrameCallback listener) {
        game.setFrameListener(listener);
    }

    @Override
    public void setRegisterListener(RegisterCallback listener) {
        game.setRegisterListener(listener);
    }

    @Override
    public void setTouchListener(TouchCallback listener) {
        game.setTouchListener(listener);
    }

    @Override
    public void setSensorListener(SensorCallback listener) {
        game.setSensorListener(listener);
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        game.setProgressListener(listener);
    }

    @Override
    public void setBundleHandler(BundleHandler handler) {
        game.setBundleHandler(handler);
    }

    @Override
    public void loadWithCallback(String url, DataCallback callback) {
        game.loadWithCallback(url, callback);
    }

    @Override
    public void setErrorListener(ErrorCallback listener) {
        game.setErrorListener(listener);
    }

    @Override
    public void setMessageListener(MessageCallback listener) {
        game.setMessageListener(listener);
    }

    @Override
    public void setRequestListener(RequestCallback listener) {
        game.setRequestListener(listener);
    }

    @Override
    public void setResponseListener(ResponseCallback listener) {
        game.setResponseListener(listener);
    }

    @Override
    public void play() {
        game.play();
    }

    @Override
    public void destroy() {
        game.destroy();
    }

    @Override
    public void onProgress(int progress, int total) {
        // Only two signals are handled: (0, 1) records a play and (1, 0) clears gameId; every
        // other pair is ignored.
        if (progress == 0 && total == 1) {
            // record another play of this game for the user
            final String userId = getStringParam("rt_game_user_id");
            // The count comes from the stored record: a stored played value of 3 is saved back as
            // 4, and a user with no record yet starts at 1.
            Bundle userBundle = userManager.loadUserBundle(userId, gameId);
            int played = userBundle == null ? 0 : userBundle.getInt("rt_user_game_played");
            // The new bundle holds no scope keys, so saveUserGame does not set those GameInfo
            // fields.
            Bundle userGameOpt = new Bundle();
            userGameOpt.putLong("rt_user_game_last_play_time", System.currentTimeMillis());
            userGameOpt.putInt("rt_user_game_played", played + 1);
            userGameOpt.putString("rt_user_id", userId);
            userManager.saveUserGame(userId, gameId, userGameOpt);
        } else if (progress == 1 && total == 0) {
            gameId = null;
        }
    }

    @Override
    public void onProgressFailure(int progress, int total, Throwable t) {

    }

    @Override
    public void onComplete(int errorCode, int errorMsg) {

    }
}
