/*
 * Keeps per-user, per-game records through GameInfoDao and lays out each pair's files.
 * saveUserGame() turns a bundle into a GameInfo, copying only entries that differ from their
 * absence marker. loadUserBundle() turns a stored record back into a bundle with every field
 * present. ensureUserDirs() creates a temp directory under the cache root, plus a data directory
 * and local_storage.db under the data root, all named <userId>_<gameId>, and returns their paths.
 */
package com.syvonix.lib.game.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvonix.lib.game.gamedata.GameInfo;
import com.syvonix.lib.game.gamedata.GameInfoDao;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class UserDataManager {

    private final File tempRoot;
    private final File dataRoot;

    private final List<Runnable> tasks = new LinkedList<>();
    private final Handler callback = new Handler(Looper.getMainLooper());

    UserDataManager(ExecutorService service, File cacheDir, File dataDir) {
        this.tempRoot = cacheDir;
        this.dataRoot = dataDir;
    }

    public boolean saveUserGame(String userId, String gameId, Bundle infoExt) {
        // infoExt must not be null. Example: a bundle holding only rt_user_game_played = 4 yields
        // a GameInfo with userId, appId and played set and every other field left as constructed.
        GameInfo info = new GameInfo();
        info.userId = userId;
        info.appId = gameId;

        // -1 marks an int entry as absent, since getInt returns that default when the key is
        // missing; a real value of -1 therefore can never be saved through this method.
        final int location = infoExt.getInt("scope.userLocation", -1);
        if (location != -1) {
            info.authLocation = location;
        }
        final int record = infoExt.getInt("scope.record", -1);
        if (record != -1) {
            info.authRecord = record;
        }
        final int userInfo = infoExt.getInt("scope.userInfo", -1);
        if (userInfo != -1) {
            info.authUserInfo = userInfo;
        }
        final int writePhotosAlbum = infoExt.getInt("scope.writePhotosAlbum", -1);
        if (writePhotosAlbum != -1) {
            info.authWritePhotosAlbum = writePhotosAlbum;
        }
        final int camera = infoExt.getInt("scope.camera", -1);
        if (camera != -1) {
            info.authCamera = camera;
        }
        final int played = infoExt.getInt("rt_user_game_played", -1);
        if (played != -1) {
            info.played = played;
        }
        final int removed = infoExt.getInt("rt_user_game_removed", -1);
        if (removed != -1) {
            info.removed = removed;
        }
        // For the play time the absent marker is 0, getLong's default when the key is missing.
        final long lastPlayTime = infoExt.getLong("rt_user_game_last_play_time");
        if (lastPlayTime != 0) {
            info.playAtTime = lastPlayTime;
        }

        // Strings are copied only when present, so a missing key leaves the field as constructed
        // rather than writing null.
        final String extra = infoExt.getString("rt_user_game_extra_info");
        if (extra != null) {
            info.extend = extra;
        }
        final String reserve = infoExt.getString("rt_user_game_reserve");
        if (reserve != null) {
            info.reserve = reserve;
        }

        return GameInfoDao.save(info);
    }

    public Bundle loadUserBundle(String userId, String gameId) {
        // Null means GameInfoDao found no record, and GameSession then counts the play from zero.
        final GameInfo info = GameInfoDao.find(userId, gameId);
        if (info == null) {
            return null;
        }
        return toBundle(info);
    }

    public Bundle ensureUserDirs(String userId, String gameId) {
        // Steps run in order: temp directory, data directory, storage file. An existing item is
        // reused, and the first failure returns null while keeping whatever was already created.
        File tempDir = getUserTempDir(userId, gameId);
        if (!tempDir.exists()) {
            boolean temp = !tempDir.mkdirs();
            if (temp) {
                return null;
            }
        }
        File dataDir = getUserDataDir(userId, gameId);
        // mkdirs also creates the <userId>_<gameId> root under the data directory, so
        // createNewFile below has its parent directory in place.
        if (!dataDir.exists()) {
            boolean data = !dataDir.mkdirs();
            if (data) {
                return null;
            }
        }
        File localStorageFile = getLocalStorageFile(userId, gameId);
        if (!localStorageFile.exists()) {
            try {
                final boolean isSuccess = localStorageFile.createNewFile();
                if (!isSuccess) {
                    return null;
                }
            } catch (IOException e) {
                Log.e("runtime_manager_user", e.toString());
                return null;
            }
        }

        Bundle bundle = new Bundle();
        // Example: with cache root /cache, data root /files/user, user u1 and game g1, the paths
        // are /cache/u1_g1, /files/user/u1_g1/data and /files/user/u1_g1/local_storage.db.
        bundle.putString("rt_user_game_temp_path", tempDir.getAbsolutePath());
        bundle.putString("rt_user_game_data_path", dataDir.getAbsolutePath());
        bundle.putString("rt_user_game_local_storage_path", localStorageFile.getAbsolutePath());
        return bundle;
    }

    private Bundle toBundle(GameInfo item) {
        // Unlike saveUserGame, every field is written, including -1 or 0 values and null strings.
        final Bundle bundle = new Bundle();
        bundle.putString("rt_user_id", item.userId);
        bundle.putString("rt_user_game_id", item.appId);
        bundle.putInt("rt_user_game_played", item.played);
        bundle.putLong("rt_user_game_last_play_time", item.playAtTime);
        bundle.putInt("rt_user_game_removed", item.removed);
        bundle.putInt("scope.userLocation", item.authLocation);
        bundle.putInt("scope.record", item.authRecord);
        bundle.putInt("scope.userInfo", item.authUserInfo);
        bundle.putInt("scope.writePhotosAlbum", item.authWritePhotosAlbum);
        bundle.putInt("scope.camera", item.authCamera);
        bundle.putString("rt_user_game_extra_info", item.extend);
        bundle.putString("rt_user_game_reserve", item.reserve);
        return bundle;
    }

    private File getUserDataDir(String userId, String gameId) {
        return new File(getUserRootDir(userId, gameId), "data");
    }

    private File getLocalStorageFile(String userId, String gameId) {
        return new File(getUserRootDir(userId, gameId), "local_storage.db");
    }

    private File getUserTempDir(String userId, String gameId) {
        return new File(tempRoot, userId + "_" + gameId);
    }

    private File getUserRootDir(String userId, String gameId) {
        return new File(dataRoot, userId + "_" + gameId);
    }
}
