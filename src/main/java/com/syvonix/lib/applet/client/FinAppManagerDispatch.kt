/*
 * These callbacks continue FinAppManager's applet start paths once a store, the QR decoder or the
 * framework loader answers. StoreStartCallback is the shared store step: on success it completes
 * the FinAppInfo and hands it to AppletIpcLauncher, and on failure it routes the error either to
 * the manager's registered callback for the applet or to the caller's callback. Its subclasses
 * differ only in how they get the FinAppInfo; the trial subclass also records the code-to-id
 * mapping first. The other classes relay, re-enter the manager's dispatch methods, or call the
 * local-path lambdas they were given. Every onProgress ignores progress.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcLauncher
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

// The steps of FinAppManager's start paths that follow a store's (or the decryptor's, or the
// framework loader's) answer: each opens the applet's screen, or hands the failure on.

/** A store's start answered: the applet's screen opens with [info] from [store]. */
internal open class StoreStartCallback(
    private val context: Context,
    private val info: () -> com.syvonix.lib.applet.client.FinAppInfo,
    private val finStore: FinStore,
    private val request: IFinAppletRequest,
    private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : FinCallback<String> {

    /**
     * info() is evaluated here; the decrypt subclasses build a new FinAppInfo from the request on
     * each call. The store config, component flag and gray configs set below therefore land on
     * exactly the object that gets launched.
     */
    override fun onSuccess(result: String?) {
        val appInfo = info()
        appInfo.finStoreConfig = finStore.finStoreConfig
        // True only when a component callback was passed in, which marks a start made inside the
        // host's own screen.
        appInfo.setComponent(componentCallback != null)
        // The device's facts go with the start, so the store can answer its gray release.
        appInfo.grayAppletVersionConfigs = com.syvonix.lib.applet.gray.GrayVersionManager.getGrayConfigs(appInfo.appId.orEmpty()).toMutableList<Any>()
        // The task and process modes come from the original request, and the caller's callback
        // goes to the launcher, which reports the outcome from there.
        AppletIpcLauncher.launch(
            context, appInfo, isSingleTask = request.isSingleTask,
            isSingleProcess = request.isSingleProcess, callback = callback
        )
    }

    /**
     * If the manager holds a callback registered under this applet's id, onAppletLoadFail receives
     * the failure and the caller's callback is not called here. Otherwise the failure goes to the
     * caller's callback, if one was given. Before init, finAppManager is null and the second
     * branch is taken.
     */
    override fun onError(code: Int, message: String?) {
        val manager = FinAppClient.finAppManager
        // For the decrypt subclasses this builds a fresh FinAppInfo from the request just to read
        // its id; a null id becomes "".
        val id = info().appId.orEmpty()
        if (manager != null && manager.appletCallbacks.containsKey(id)) manager.onAppletLoadFail(id, code, message)
        else callback?.onError(code, message)
    }

    /**
     * Progress from the store is dropped, so callers hear only success or failure.
     */
    override fun onProgress(progress: Int, message: String?) {}
}

/**
 * The FinAppInfo is captured once, so success and error both see the same object that the remote
 * start prepared.
 */
internal class FinAppManagerDispatchToRemote1(
    context: Context, info: FinAppInfo, finStore: FinStore, request: RemoteFinAppletRequest,
    callback: FinCallback<*>?, componentCallback: ComponentCallback?
) : StoreStartCallback(context, { info }, finStore, request, callback, componentCallback)

/**
 * The FinAppInfo is built from the decrypted request only when the store answers, not when this
 * callback is created.
 */
internal class FinAppManagerDispatchToDecrypt1(
    context: Context, request: DecryptFinAppletRequest, finStore: FinStore,
    callback: FinCallback<*>?, componentCallback: ComponentCallback?
) : StoreStartCallback(context, { request.toFinAppInfo() }, finStore, request, callback, componentCallback)

/**
 * Behaves exactly as FinAppManagerDispatchToDecrypt1: the info is built lazily from the request
 * and the shared store step follows.
 */
internal class FinAppManagerDispatchToDecrypt2(
    context: Context, request: DecryptFinAppletRequest, finStore: FinStore,
    callback: FinCallback<*>?, componentCallback: ComponentCallback?
) : StoreStartCallback(context, { request.toFinAppInfo() }, finStore, request, callback, componentCallback)

/**
 * Same behaviour as the other decrypt callbacks, used on the manager's trial path.
 */
internal class FinAppManagerDispatchToTrialFromManager1(
    context: Context, request: DecryptFinAppletRequest, finStore: FinStore,
    callback: FinCallback<*>?, componentCallback: ComponentCallback?
) : StoreStartCallback(context, { request.toFinAppInfo() }, finStore, request, callback, componentCallback)

/** A trial build: once its code is known by its applet id, the callback waits under that id. */
internal class FinAppManagerDispatchToTrial1(
    private val manager: FinAppManager, componentCallback: ComponentCallback?, context: Context,
    finAppInfo: FinAppInfo, request: DecryptFinAppletRequest, callback: FinCallback<*>?,
    private val appId: String, finStore: FinStore, private val codeId: String, info: StartAppletDecryptInfo
) : StoreStartCallback(context, { finAppInfo }, finStore, request, callback, componentCallback) {
    // The code-to-id update happens before super.onSuccess launches the screen. An empty appId
    // skips the update, and the launch goes ahead anyway.
    override fun onSuccess(result: String?) {
        if (appId.isNotEmpty()) manager.updateAppletId(codeId, appId)
        super.onSuccess(result)
    }
}

/**
 * Launches the given FinAppInfo as it is: unlike StoreStartCallback, it sets no store config,
 * component flag or gray configs.
 */
internal class FinAppManagerStartTrialAppDirectly1(
    private val context: Context, private val finAppInfo: FinAppInfo,
    private val isSingleTask: Boolean, private val isSingleProcess: Boolean, private val callback: FinCallback<*>?
) : FinCallback<String> {
    override fun onSuccess(result: String?) {
        AppletIpcLauncher.launch(context, finAppInfo, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess, callback = callback)
    }

    /**
     * Errors go straight to the caller's callback, without checking the manager for a registered
     * callback.
     */
    override fun onError(code: Int, message: String?) {
        callback?.onError(code, message)
    }

    override fun onProgress(progress: Int, message: String?) {}
}

/** A QR code's start info read: the start goes on as a decrypted request. */
internal class FinAppManagerDispatchToQrCode1(
    private val manager: FinAppManager, private val context: Context, private val qrCode: String,
    private val request: QrCodeFinAppletRequest, private val callback: FinCallback<*>?,
    private val componentCallback: ComponentCallback?
) : FinCallback<StartAppletDecryptInfo> {
    /**
     * Copies the game type, task mode and single-process flag from the QR request onto the new
     * decrypted request so they are not lost. It then re-enters dispatchToDecrypt with the same
     * callbacks, and a null result is passed to the constructor as it is.
     */
    override fun onSuccess(result: StartAppletDecryptInfo?) {
        val decrypted = DecryptFinAppletRequest(qrCode, result)
        decrypted.gameType = request.gameType
        decrypted.taskMode = request.taskMode
        decrypted.setSingleProcess(request.isSingleProcess)
        manager.dispatchToDecrypt(context, decrypted, callback, componentCallback)
    }

    /**
     * A failure to read the QR code ends the start here, with the reader's own code and message.
     */
    override fun onError(code: Int, message: String?) {
        callback?.onError(code, message)
    }

    override fun onProgress(progress: Int, message: String?) {}
}

/** The offline framework installed: the applet starts from the store, its package from the offline path. */
internal class FinAppManagerDispatchToRemoteWithPreload1(
    private val manager: FinAppManager, private val finStore: FinStore, private val context: Context,
    private val appId: String, private val offlineAppletPath: String?, private val request: RemoteFinAppletRequest,
    private val callback: FinCallback<*>?, private val componentCallback: ComponentCallback?
) : FinCallback<FrameworkInfo> {
    /**
     * The loaded FrameworkInfo is not used. Once the framework is in place, the same request
     * starts again through dispatchToRemote.
     */
    override fun onSuccess(result: FrameworkInfo?) {
        manager.dispatchToRemote(context, request, callback, componentCallback)
    }

    /**
     * A framework failure is passed on unchanged, and no remote start is attempted.
     */
    override fun onError(code: Int, message: String?) {
        callback?.onError(code, message)
    }

    override fun onProgress(progress: Int, message: String?) {}
}

/** A local applet ready: its screen opens. */
internal class FinAppManagerDispatchToLocal2(
    private val manager: FinAppManager, private val callback: FinCallback<*>?, private val appId: String,
    private val context: Context, private val info: FinAppInfo, private val apiWhiteList: List<String>?,
    private val isSingleTask: Boolean, private val isSingleProcess: Boolean
) : () -> Unit {
    /**
     * The callback is stored in manager.appletCallbacks under appId before the launch.
     * StoreStartCallback.onError checks that same map to decide where a load failure goes.
     */
    override fun invoke() {
        manager.appletCallbacks[appId] = callback
        AppletIpcLauncher.launch(context, info, isSingleTask = isSingleTask, isSingleProcess = isSingleProcess, callback = callback)
    }
}

/** A local applet's package is copied in from [appletPath] (unless the cached copy is used), then it launches. */
internal class FinAppManagerDispatchToLocal3(
    private val manager: FinAppManager, private val appletPath: String?, private val doOnLocalError: (Int, Int) -> Unit,
    private val frameworkPath: String?, private val info: FinAppInfo, private val context: Context,
    private val appId: String, private val appletPassword: String?, private val appletUseCache: Boolean?,
    private val launchApplet: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // A null path becomes an empty path, which is never a file, so it fails the check below
        // unless the cached copy is used.
        val source = File(appletPath ?: "")
        // The copy lives in the store's archive folder for this applet as "<appId>.zip"; this
        // needs info.finStoreConfig to be set beforehand.
        val archive = File(StorageUtil.getAppArchive(context, info.finStoreConfig.storeName, appId), "$appId.zip")
        // The cache is used only when the flag is exactly true and the archive exists. Example:
        // with a null flag and an existing archive, the package is copied again from the source.
        if (appletUseCache == true && archive.exists()) {
            info.appPath = archive.absolutePath
            launchApplet()
            return
        }
        // This check runs after the cache branch, so a cached archive can launch even when the
        // source path is missing.
        if (!source.isFile) {
            doOnLocalError(13015, R.string.fin_applet_path_null)
            return
        }
        // The launch reads the copy in app storage, so appPath points at the archive and not at
        // the source file.
        FileUtils2.copy(source.absolutePath, archive.absolutePath)
        info.appPath = archive.absolutePath
        launchApplet()
    }
}

/** The local framework loaded: the applet launches, or loads from its path first. */
internal class FinAppManagerDispatchToLocal5(
    private val appletPath: String?, private val launchApplet: () -> Unit,
    private val loadApplet: () -> Unit, private val doOnLocalError: (Int, Int) -> Unit
) : FinCallback<FrameworkInfo> {
    override fun onSuccess(result: FrameworkInfo?) {
        // With no path given, the applet launches directly; otherwise the loadApplet lambda runs
        // first.
        if (appletPath == null) launchApplet() else loadApplet()
    }

    override fun onError(code: Int, message: String?) {
        // The loader's own code and message are dropped and replaced by 13009 and the
        // framework-load-failed string, through the local error handler.
        doOnLocalError(13009, R.string.fin_applet_framework_load_failed)
    }

    override fun onProgress(progress: Int, message: String?) {}
}

/** Applets used last come first. */
internal object FinAppletComparator : Comparator<FinApplet> {
    /**
     * Compares b against a, so the order is descending. Example: a used at 100 and b at 200 gives
     * a positive result, so b sorts before a.
     */
    override fun compare(a: FinApplet, b: FinApplet): Int = b.timeLastUsed.compareTo(a.timeLastUsed)
}
