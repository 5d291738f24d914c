/*
 * Connects a loaded game engine to the applet host and starts it. The loader calls onLoaded, which
 * reads game.json and attaches the engine's view in one of two ways. If a component host is
 * registered, its GameCallback receives the view. Otherwise, for an AppHost, the view goes into
 * the root layout along with a capsule, a more menu and, in debug mode, an FPS overlay. onLoaded
 * then sends a launch bundle of storage paths, debug options and the base library path, registers
 * every engine listener, and calls start3 last. The progress listener drives the engine through
 * load and then play, and marks the host running and launched. gameHandle keeps the engine until
 * destroyGame releases it.
 */
package com.syvonix.lib.applet.fingame

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.Keep

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.subpackage.LoadSubPackageApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.ComponentHostMarker
import com.syvonix.lib.applet.main.host.ComponentHostRegistry
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.result.FinAppletSuccessState
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.sdk.component.GameCallback
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.game.GameEngine
import com.syvonix.lib.game.GameLoader

import java.io.File
import java.io.FileReader
import java.util.LinkedList

import org.json.JSONObject

/**
 * host supplies the app info, config and activity; runtime is queried only for the local-storage
 * path; extras seed every launch bundle.
 */
class FinGameRuntimeHandleImpl(
    private val host: Host,
    private val runtime: GameLoader,
    private val extras: Bundle
) : GameLoader.LoadCallback {

    companion object {
        private const val TAG = "FinGameRuntimeHandleImpl"

        private const val GAME_JSON = "game.json"

        private const val FIN_FILE_PREFIX_TEMP = "finfile://temp/"

        private const val FIN_FILE_PREFIX_USR = "finfile://usr/"

        /**
         * Put into the launch bundle only when finAppConfig.isDebugMode is set.
         */
        private const val GAME_DEBUG_PORT = 5086

        //游戏使用的缓存路径
        private const val RT_USER_GAME_TEMP_PATH = "rt_user_game_temp_path"

        //游戏使用的数据路径
        private const val RT_USER_GAME_DATA_PATH = "rt_user_game_data_path"

        /**
         * Its value is copied from the bundle that runtime.fetchBundle returns for the current
         * user and app.
         */
        private const val RT_USER_GAME_LOCAL_STORAGE_PATH = "rt_user_game_local_storage_path"

        private const val RT_USER_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_PORT =
            "rt_game_debug_option_enable_debugger_port"

        private const val RT_USER_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE =
            "rt_game_debug_option_enable_v_console"

        private const val RT_USER_GAME_DEBUG_OPTION_ENABLE_FPS = "rt_game_debug_option_enable_fps"

        /**
         * Used, prefixed with "finfile:/", only when game-runtime.js is missing from the
         * application's filesDir.
         */
        private const val BASE_LIBRARY_PATH_ANDROID = "fin-script/game-runtime.js"

        private const val RT_GAME_BASE_LIBRARY = "rt_game_base_library_path"
    }

    /**
     * Adapts a subpackage load result to the engine's DoneCallback. Success calls onDone, and
     * failure calls onDoneWith with a message. The cancel and activity-start callbacks do nothing.
     */
    private class SubPackageCallback(
        private val doneCallback: GameEngine.DoneCallback,
        private val moduleName: String
    ) : ICallback {

        override fun getEvent(): Event {
            TODO("Not yet implemented")
        }

        override fun onSuccess(res: JSONObject) {
            doneCallback.onDone()
        }

        override fun onFail(res: JSONObject) {
            FLog.e(TAG, "load subpackage fail $moduleName")
            val sb = StringBuilder()
            sb.append("load subpackage ")
                .append(moduleName)
                .append(" fail: ")
                .append(res)
            // Example: for module "stage2" and res {"errMsg":"x"}, the engine receives "load
            // subpackage stage2 fail: {"errMsg":"x"}".
            doneCallback.onDoneWith(sb.toString())
        }

        override fun onCancel(res: JSONObject) {
        }

        override fun onFail() {
            // The no-argument failure goes through the JSON overload with an empty object, so the
            // message ends in "fail: {}".
            onFail(JSONObject())
        }

        override fun onCancel() {
        }

        override fun startActivity(intent: Intent) {
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
        }

    }

    /**
     * Set in onLoaded and cleared by destroyGame. getFinGameHandle returns null before loading and
     * after destruction.
     */
    private var gameHandle: GameEngine? = null

    private var capsuleView: CapsuleView? = null
    private var moreMenu: MoreMenu? = null
    private var fpsView: TextView? = null
    /**
     * Makes sure onGameRunning fires at most once, even if progress 2 is reported several times.
     */
    private var gameRunning = false

    /**
     * Each entry is called after the more button shows the menu, with true when the menu is
     * VISIBLE.
     */
    private val frameListeners = LinkedList<(Boolean) -> Unit>()

    /**
     * A registered component takes precedence over an AppHost. If neither applies, the method
     * returns before the launch bundle, the listeners or start3, so the engine is never started.
     */
    override fun onLoaded(gameEngine: GameEngine) {
        gameHandle = gameEngine
        // Rebuilds the view's current layout params as FinRefreshLayout params, so that parent
        // type accepts them.
        gameEngine.view.layoutParams =
            FinRefreshLayout.LayoutParams(gameEngine.view.layoutParams)

        val component = ComponentHostRegistry.find(host.finAppInfo.appId)
        // Read before choosing a branch, because both view setups use deviceOrientation from it.
        val gameJson = loadGameConfig()

        if (component != null) {
            notifyGameViewCreated(gameJson, component, gameEngine)
        } else if (host is AppHost) {
            setupHostView(gameEngine, gameJson, host)
        } else {
            FLog.e(TAG, "FinGameRuntimeHandleImpl init view fail!")
            return
        }

        val appId = host.finAppInfo.appId
        val bridgeHandle = CustomBridgeHandle(host, gameEngine)
        // The launch bundle is sent before any listener is registered or start3 runs.
        gameEngine.sendEvent(appId, buildLaunchBundle(appId))
        gameEngine.setBundleHandler(bridgeHandle)
        gameEngine.setProgressListener(
            object: GameEngine.ProgressListener {
                override fun onProgress(id: Int, progress: Int) {
                    // The engine reports stage 1 and is then told to load with an empty string. It
                    // reports stage 2 and is then told to play.
                    if (progress == 1) {
                        gameEngine.load("")
                    }
                    if (progress == 2) {
                        gameEngine.play()
                        host.runtimeState()
                                .gameState()
                                .setRunning(true)
                        // The game plays: the applet has launched (its lifecycle now reaches the game).
                        if (!host.stateManager.isLaunched()) host.stateManager.moveTo(FinAppletSuccessState(host))
                        if (component?.callback is GameCallback && !gameRunning) {
                            gameRunning = true
                            (component.callback as GameCallback).onGameRunning()
                        }
                    }
                }

                override fun onProgressFailure(id: Int, progress: Int, error: Throwable) {
                    FLog.e(TAG, "onFailure ${error.message}")
                }

                override fun onComplete(id: Int, progress: Int) {
                }
            }
        )
        // Each handler instance is built with this engine and the component (or null) it was set
        // up with.
        gameEngine.setFrameListener(GameFrameListener(gameEngine, component))
        gameEngine.setMessageListener(
            GameLoadListener(component, gameEngine)
        )
        gameEngine.setErrorListener(GameErrorListener)
        gameEngine.setRegisterListener(object: GameEngine.RegisterCallback {
            override fun onRegister(
                id: GameEngine.DoneCallback,
                name: String
            ) {
                // Each registration starts a createLoadSubPackageTask call with {"moduleName":
                // name}. Its result reaches the engine through SubPackageCallback.
                val callback = SubPackageCallback(id, name)
                val moduleName = JSONObject().put("moduleName", name)
                LoadSubPackageApi(host).invokeAsync(
                    "createLoadSubPackageTask",
                    moduleName.toString(),
                    callback
                )
            }
        })
        gameEngine.setTouchListener(object : GameEngine.TouchCallback {
            // Touch gestures are reported as handled without further action.
            override fun onTouch(void: Float, bundle: Bundle): Boolean {
                //gesture not use here
                return true
            }

            // true adds the keep-screen-on window flag and false clears it. Both report handled.
            override fun onToggle(type: Boolean, bundle: Bundle): Boolean {
                FLog.v(TAG, "queryChangeScreenKeepon $type")
                if (type) {
                    host.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    host.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                return true
            }
        })
        gameEngine.setResponseListener(NoopScriptEventListener)
        gameEngine.setSensorListener(object : GameEngine.SensorCallback {
            override fun setFrameHandler(listener: GameEngine.Frame) {
                //Frame not use here
            }

            override fun handleFocus(focused: Boolean): Boolean {
                // ignore
                return true
            }

            // fpsView exists only for a debug AppHost. Example: fps 59.936 is shown as "FPS:
            // 59.94".
            override fun onSensorData(fps: Float, data1: Int, data2: Int, data3: Int, data4: Int) {
                fpsView?.run {
                    text = String.format("FPS: %.2f", fps)
                }
            }

            override fun handleBlur(blurred: Boolean): Boolean {
                // ignore
                return true
            }
        })
        // Every engine request is answered with its own uri and success true.
        gameEngine.setRequestListener(PageFinishedCallback)
        // Starts the engine only after all listeners and the launch bundle are in place.
        gameEngine.start3()
    }

    private fun loadGameConfig(): JSONObject {
        // Stream-loaded apps read game.json from their local files and others from the pending source
        // file. A missing file or invalid JSON throws out of onLoaded.
        val gameJson = if (AppIdChecker.isStreamLoad(host.appId)) {
            host.appConfig.getLocalFile(
                host.activity.applicationContext,
                GAME_JSON
            )
        } else {
            host.appConfig.getMiniAppSourcePendingFile(
                host.activity.applicationContext,
                GAME_JSON
            )
        }
        // use closes the reader after reading. Invalid JSON throws a JSONException to the caller.
        return JSONObject(FileReader(gameJson).use { it.readText() })
    }

    /**
     * Builds the launch bundle from a copy of extras. It adds the temp and user file directories,
     * the local-storage path, the debug options and the base library path.
     */
    private fun buildLaunchBundle(appId: String): Bundle {
        val userId = host.finAppConfig
            .userId
        // A null or empty userId becomes "1". Example: when userId is null, the storage path comes
        // from fetchBundle("1", appId).
        val st = if (userId.isNullOrEmpty()) {
            "1"
        } else {
            host.finAppConfig
                .userId
        }

        val localStorage = runtime.fetchBundle(st, appId)
            .getString(RT_USER_GAME_LOCAL_STORAGE_PATH)
        val bundle = Bundle(extras)
        val tmpPath = host.appConfig.getFinFileAbsolutePath(
            host.activity, FIN_FILE_PREFIX_TEMP
        )
        val usrPath = host.appConfig.getFinFileAbsolutePath(
            host.activity,
            FIN_FILE_PREFIX_USR
        )

        (File(tmpPath)).run {
            if (!this.exists()) {
                mkdirs()
            }
        }
        (File(usrPath)).run {
            if (!this.exists()) {
                mkdirs()
            }
        }

        bundle.putString(RT_USER_GAME_TEMP_PATH, tmpPath)
        bundle.putString(RT_USER_GAME_DATA_PATH, usrPath)
        bundle.putString(RT_USER_GAME_LOCAL_STORAGE_PATH, localStorage)

        if (host.finAppConfig.isDebugMode) {
            val debugPort = GAME_DEBUG_PORT
            FLog.i(TAG, "sdk fingame debug port :${debugPort}")
            bundle.putInt(RT_USER_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_PORT, debugPort)
            bundle.putBoolean(RT_USER_GAME_DEBUG_OPTION_ENABLE_FPS, true)
            bundle.putBoolean(RT_USER_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE, true)
        }

        val applet = host.activity
            .applicationContext
        // Example: if <filesDir>/game-runtime.js exists, that path is used. Otherwise libPath
        // becomes "finfile:/fin-script/game-runtime.js".
        var libPath = "${applet.filesDir}/game-runtime.js"
        val baseLibraryPath = File(libPath)
        if (!baseLibraryPath.exists()) {
            libPath = "finfile:/$BASE_LIBRARY_PATH_ANDROID"
        }

        FLog.i(TAG, "sdk fingame base Library path: $libPath")
        bundle.putString(RT_GAME_BASE_LIBRARY, libPath)
        return bundle
    }

    /**
     * Builds the AppHost layout. The game view is added with -1 width and height, then the more
     * menu, the capsule wiring and, in debug mode, the FPS overlay.
     */
    private fun setupHostView(engine: GameEngine, gameJson: JSONObject, appHost: AppHost) {
        appHost.rootLayout().addView(engine.view, -1, -1)
        // Stays hidden until GameFrameListener sees the first frame, because this path has no
        // component.
        engine.view.visibility = View.INVISIBLE
        moreMenu = MoreMenu.create(appHost)
        // Runs after moreMenu is created, so applyOrientation can pass the new value to it.
        if (gameJson.has("deviceOrientation")) {
            applyOrientation(gameJson.getString("deviceOrientation"))
        }
        appHost.rootLayout().addView(moreMenu)
        // Looked up in the activity. If no view with this id exists, the whole block below is
        // skipped.
        capsuleView = appHost.activity.findViewById(R.id.capsuleView)
        capsuleView?.run {
            // Posting puts the listener and style setup on the main looper, after the current work
            // finishes.
            MainHandler.handler.post {
                val appConfig = appHost.appConfig
                capsuleView?.setOnCloseButtonClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        appHost.closeApplet()
                        // The applet is always closed. The engine is destroyed here only in trial
                        // mode.
                        if (!appHost.isTrialMode) {
                            return
                        }
                        engine.destroy()
                    }
                })
                capsuleView?.run {
                    setButtonsVisible(
                        !appConfig.isHideNavigationBarMoreButton,
                        !appConfig.isHideNavigationBarCloseButton
                    )
                    setButtonStyle("light")

                    // The click listener is attached only when the more button is shown.
                    if (!appConfig.isHideNavigationBarMoreButton) {
                        setOnMoreButtonClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                moreMenu?.show()
                                frameListeners.forEach {
                                    it.invoke(
                                        moreMenu?.visibility == View.VISIBLE
                                    )
                                }
                            }
                        })
                    }
                }
                moreMenu?.run {
                    setMoreMenuListener(DefaultMoreMenuListener())
                }
                setStatusBarTransparent(
                    appHost.activity, Color.WHITE, Color.BLACK
                )
            }
        }

        // The overlay is pinned bottom-left with a 10-pixel padding. onSensorData updates its
        // text.
        if (appHost.finAppConfig.isDebugMode) {
            fpsView = TextView(appHost.activity)
            fpsView?.run {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.BLACK)
                setPadding(10, 10, 10, 10)
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
                this.layoutParams = layoutParams
                appHost.rootLayout().addView(this)
            }
        }
    }

    /**
     * Maps game.json's deviceOrientation to a requestedOrientation value. "landscapeLeft",
     * "landscapeRight" and "landscape" each get their own value, and any other string gets the
     * last one. The activity and the more menu are updated only when that value differs from the
     * current request.
     */
    private fun applyOrientation(deviceOrientation: String) {
        val defaultDisplay = host.activity.windowManager.defaultDisplay
        var screenRotation = defaultDisplay.rotation
        val configLandscapeLeft = screenRotation == 0 || screenRotation == 2
        val orientation = when (deviceOrientation) {
            "landscapeLeft" -> Pair(8, configLandscapeLeft)
            "landscapeRight" -> Pair(0, configLandscapeLeft)
            "landscape" -> Pair(11, configLandscapeLeft)
            else -> Pair(1, screenRotation != 0)
        }
        if (host.activity.requestedOrientation != orientation.first) {
            moreMenu?.updateOrientation(orientation.first)
            host.activity.requestedOrientation = orientation.first
        }
    }

    /**
     * Load failures are only printed and logged; no view or engine state changes here.
     */
    override fun onError(t: Throwable?) {
        t?.printStackTrace()
        FLog.e(TAG, t?.message)
    }

    /**
     * Destroys the engine and drops the reference, so a second call does nothing.
     */
    fun destroyGame() {
        gameHandle?.destroy()
        gameHandle = null
    }

    @Keep
    fun getFinGameHandle(): GameEngine? {
        return gameHandle
    }

    /**
     * Passes the component only deviceOrientation from game.json. Example:
     * {"deviceOrientation":"landscape","x":1} yields {"deviceOrientation":"landscape"}. Without a
     * GameCallback nothing is sent.
     */
    private fun notifyGameViewCreated(
        gameJson: JSONObject,
        component: ComponentHostMarker,
        engine: GameEngine
    ) {
        val gameConfig = JSONObject()
        if (gameJson.has("deviceOrientation")) {
            gameConfig.put("deviceOrientation", gameJson.get("deviceOrientation"))
        }
        if (component.callback is GameCallback) {
            (component.callback as GameCallback).onGameViewCreated(engine.view, gameConfig)
        }
    }

    /**
     * Handles only the first frame. With a component it reports onGameDrawFrame. Without one it
     * reveals the view hidden in setupHostView.
     */
    private class GameFrameListener(
        private val handle: GameEngine,
        private val component: ComponentHostMarker?
    ) : GameEngine.FrameCallback {
        override fun onFrame(n: Long) {
            // Unregisters itself first, so later frames are not delivered here.
            handle.setFrameListener(null)
            // The if expression yields Unit whenever the component is non-null, so the elvis
            // branch runs only when the component is null.
            component?.run {
                if (callback is GameCallback) {
                    (callback as GameCallback).onGameDrawFrame()
                }
            } ?: handle.view.run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * On any engine message it hides the game view, but only when there is no component.
     */
    private class GameLoadListener(
        private val component: ComponentHostMarker?,
        private val handle: GameEngine
    ) : GameEngine.MessageCallback {
        override fun onMessage(appId: String?, description: String?) {
            component ?: run {
                handle.view.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Script error stacks from the engine are accepted and ignored.
     */
    object GameErrorListener : GameEngine.ErrorCallback {
        override fun onError(stack: String?) {
        }
    }

    object PageFinishedCallback : GameEngine.RequestCallback {
        override fun onRequest(
            id: GameEngine.ResultCallback,
            method: String?,
            uri: String?,
            body: String?
        ) {
            id.onResult(uri, true)
        }
    }

    /**
     * Script responses are accepted and ignored.
     */
    object NoopScriptEventListener : GameEngine.ResponseCallback {
        override fun onResponse(
            id1: GameEngine.ResultCallback?,
            id2: String?,
            id3: String?,
            uri: String?,
            status: Int,
            success: Boolean
        ) {
        }
    }

    /**
     * Gives the more menu an empty title and subtitle and 0 as the icon resource id.
     */
    class DefaultMoreMenuListener : MoreMenu.MoreMenuListener {
        override fun title(): String {
            return ""
        }

        override fun iconResId(): Int {
            return 0
        }

        override fun subtitle(): String {
            return ""
        }
    }
}
