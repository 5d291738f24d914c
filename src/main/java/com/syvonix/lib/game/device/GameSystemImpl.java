/*
 * Wraps a native game runtime behind the GameEngine interface. The constructor builds one
 * GameSystemJNI from the activity and options, puts a full-screen GameSurfaceView inside a
 * FocusLayout, and passes that same JNI object to many bridge modules, keeping fields only for the
 * modules it calls again later. sendEvent gives the native side the app id and start options, then
 * checks the asset, storage, temp and data paths before reporting success. The lifecycle methods
 * and most listener setters just forward to the JNI object or to the module that delivers that
 * callback.
 */
package com.syvonix.lib.game.device;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvonix.lib.game.FocusLayout;
import com.syvonix.lib.game.GameEngine;
import com.syvonix.lib.game.GameSurfaceView;
import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.RenderViewJNI;

import java.io.File;

public class GameSystemImpl implements GameEngine {

    private final GameSystemJNI jni;
    private final GameSurfaceView gameView;
    private final RelativeLayout rootLayout;
    private final CustomBridgeImpl inputHolder;
    private final LocalStorageModule storage;
    private final AppEventBridge audioHolder;
    private final NetworkModule resourceHandler;
    private final DebuggableBridge keyHandler;
    private final SubpackageModule touchHandler;
    private final ScreenModule fileHandler;
    private final PermissionModule networkHandler;
    private final CustomScriptBridge renderHolder;

    public GameSystemImpl(Activity activity, Bundle options) {
        jni = new GameSystemJNI(activity, options);
        // Modules built here with new and no field are never referenced again by this class, so
        // anything they do has to happen in their own constructors.
        renderHolder = new CustomScriptBridge(jni);
        inputHolder = new CustomBridgeImpl(jni);
        gameView = new GameSurfaceView(activity, jni);
        gameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero is the fully transparent colour int, so the surface view paints no opaque
        // background of its own.
        gameView.setBackgroundColor(0);
        rootLayout = new FocusLayout(activity);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(gameView);
        new GameHttpClient(jni);
        new SystemInfoProvider(this, jni);
        new AccelerometerBridge(jni);
        new OrientationModule(jni);
        storage = new LocalStorageModule(jni);
        // The keyboard module is the only one given the layout, and it is built after the game
        // view has already been added to it.
        new KeyboardModule(jni, rootLayout);
        touchHandler = new SubpackageModule(jni);
        keyHandler = new DebuggableBridge(jni);
        audioHolder = new AppEventBridge(jni);
        new ClipboardImpl(jni);
        fileHandler = new ScreenModule(jni);
        networkHandler = new PermissionModule(jni);
        new BatteryReceiver(jni);
        new CompassImpl(jni);
        resourceHandler = new NetworkModule(jni);
    }

    @Override
    public boolean sendEvent(String key, Bundle eventData) {
        Log.v("fin_game_system_java", "setGameStartOptions()");

        jni.setAppId(key);
        // The app id and start options reach the native side before any validation, so they stay
        // set even when this method later returns false.
        jni.setStartOptions(eventData);

        String coreAssetsPath = eventData.getString("rt_core_assets_path");
        // A null core assets path passes, and so does one with the finfile:/ prefix, since neither
        // is checked on disk; any other value must exist.
        if (coreAssetsPath != null && !coreAssetsPath.startsWith("finfile:/")) {
            if (isPathMissing(coreAssetsPath)) {
                Log.e("fin_game_system_java", "core assets path not exist " + coreAssetsPath);
                return false;
            }
        }

        // When the options have no limit entry, the limit defaults to 10.
        int localStorageLimit = eventData.getInt("rt_game_start_opt_limit_local_storage", 10);
        String localStoragePath = eventData.getString("rt_user_game_local_storage_path");
        if (localStoragePath == null) {
            Log.e("fin_game_system_java", "file path is null");
            return false;
        } else {
            // Storage is set up before the temp and data paths are checked, so a later false
            // return still leaves storage initialised.
            storage.init2(jni.getActivity(), localStoragePath, localStorageLimit);
        }

        String tempPath = eventData.getString("rt_user_game_temp_path");
        // isPathMissing treats null as missing, which makes the temp path and the data path both
        // required.
        if (isPathMissing(tempPath)) {
            Log.e("fin_game_system_java", "directory not exist " + tempPath);
            return false;
        }

        String dataPath = eventData.getString("rt_user_game_data_path");
        if (isPathMissing(dataPath)) {
            Log.e("fin_game_system_java", "directory not exist " + dataPath);
            return false;
        }

        return true;
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void destroy() {
        Log.v("fin_game_system_java", "destroy()");
        jni.destroy();
    }

    @Override
    public void play() {
        Log.v("fin_game_system_java", "play()");
        jni.play();
    }

    /**
     * Returns true for null, for an empty string, or for a path with nothing on disk; it never
     * checks that an existing path is a directory.
     */
    private static boolean isPathMissing(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        } else {
            return !new File(path).exists();
        }
    }

    @Override
    public void start3() {
        Log.v("fin_game_system_java", "create()");
        jni.create();
        gameView.setVisibility(View.VISIBLE);
    }

    @Override
    public void load(String gameJs) {
        Log.v("fin_game_system_java", "start()");
        jni.start(gameJs);
        // After the script starts, the audio module is told the app is not in the background.
        audioHolder.enterBackground(false);
    }

    @Override
    public void setFrameListener(FrameCallback frameCallback) {
        // A null callback clears the render callback, which stops frame reports.
        if (frameCallback == null) {
            gameView.setRenderCallback(null);
        } else {
            // Adapts the view's draw-finished callback so that each timestamp is passed unchanged
            // to onFrame.
            gameView.setRenderCallback(new RenderViewJNI.FinishDrawingCallback() {
                @Override
                public void onFinishDrawing(long timestamp) {
                    frameCallback.onFrame(timestamp);
                }
            });
        }
    }

    @Override
    public void setRegisterListener(RegisterCallback registerCallback) {
        touchHandler.setLoader(registerCallback);
    }

    @Override
    public void setTouchListener(TouchCallback touchCallback) {
        fileHandler.setBrightnessListener(touchCallback);
    }

    @Override
    public void setSensorListener(SensorCallback sensorCallback) {
        keyHandler.setListener(sensorCallback);
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        jni.addStateListener(progressListener);
    }

    @Override
    public void setBundleHandler(BundleHandler handler) {
        inputHolder.setBridgeHandler(handler);
    }

    @Override
    public void loadWithCallback(String script, DataCallback dataCallback) {
        // The native pointer is read again on every call, so the script always runs against the
        // JNI object's current pointer.
        renderHolder.runScript(jni.getNativePtr(), script, dataCallback);
    }

    @Override
    public void setErrorListener(ErrorCallback errorCallback) {
        jni.setErrorListener(errorCallback);
    }

    @Override
    public void setMessageListener(MessageCallback messageCallback) {
        jni.setQueryExitListener(messageCallback);
    }

    @Override
    public void setRequestListener(RequestCallback requestCallback) {
        networkHandler.setListener(requestCallback);
    }

    @Override
    public void setResponseListener(ResponseCallback responseCallback) {
        // The same callback is given to both modules, so each one can consult it on its own.
        fileHandler.setAuthorizer(responseCallback);
        resourceHandler.setAuthorizer(responseCallback);
    }
}
