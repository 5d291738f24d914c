package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.File

/**
 * A running applet's configuration: its store, framework version and id (where its files are),
 * and what its package's app.json says (its pages, the first one, its window).
 */
class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    val frameworkVersion: String
) {
    /** app.json of the applet's package, once read. */
    private var appJson: JSONObject = JSONObject()

    /** The applet's first page: app.json's entryPagePath, else its first page. */
    @get:JvmName("rootPathValue")
    val rootPath: String
        get() = appJson.optString("entryPagePath").ifEmpty { appJson.optJSONArray("pages")?.optString(0).orEmpty() }

    fun getRootPath(): String = rootPath

    /** The navigation bar's title for [url]: the page's own, else the window's. */
    fun getNavigationBarTitleText(url: String?): String {
        val page = url.orEmpty().substringBefore("?").removeSuffix(".html")
        return appJson.optJSONObject("page")?.optJSONObject(page)?.optString("navigationBarTitleText")?.ifEmpty { null }
            ?: appJson.optJSONObject("window")?.optString("navigationBarTitleText").orEmpty()
    }

    /** The page [url]'s background colour: the page's own, else the window's. */
    fun getBackgroundColor(context: Context, url: String?): String? = windowValue(url, "backgroundColor")

    /** The colour of the page [url]'s pull-down refresh text: the page's own, else the window's. */
    fun getBackgroundTextStyle(context: Context, url: String?): String? = windowValue(url, "backgroundTextStyle")

    private fun windowValue(url: String?, key: String): String? {
        val page = url.orEmpty().substringBefore("?").removeSuffix(".html")
        return appJson.optJSONObject("page")?.optJSONObject(page)?.optString(key)?.ifEmpty { null }
            ?: appJson.optJSONObject("window")?.optString(key)?.ifEmpty { null }
    }

    /** app.json's tabBar: its items' pages (in order), texts and icons, and whether the applet draws it itself. */
    val tabBar: JSONObject? get() = appJson.optJSONObject("tabBar")

    val isCustomTabBar: Boolean get() = tabBar?.optBoolean("custom") == true

    /** The pages of the tab bar's items, in order. */
    val tabBarPages: List<String>
        get() = tabBar?.optJSONArray("list")?.let { list -> (0 until list.length()).map { list.optJSONObject(it)?.optString("pagePath").orEmpty() } }.orEmpty()

    /** Whether the applet asks for its debug console (app.json's "debug"). */
    val isDebug: Boolean get() = appJson.optBoolean("debug")

    /** Whether the applet follows the system's dark mode (app.json's darkmode). */
    val darkMode: Boolean get() = appJson.optBoolean("darkmode")

    /** "static" when the applet asks for its next page's web view to be made ahead. */
    fun getHandleWebViewPreload(path: String?): String = appJson.optString("preloadWebView", "")

    fun getMiniAppSourceDir(context: Context): File =
        StorageUtil.getMiniAppSourceDir(context, finAppletStoreName, frameworkVersion, appId)

    fun getMiniAppSourcePath(context: Context): String = getMiniAppSourceDir(context).absolutePath + File.separator

    fun getMiniAppSourcePathWithoutSeparator(context: Context): String = getMiniAppSourceDir(context).absolutePath

    /** The framework's package file (a zip), whose files a stream-loaded applet's web views are served from. */
    fun getStreamLoadFrameworkFile(context: Context): File = StorageUtil.getFrameworkFile(context, finAppletStoreName, frameworkVersion)

    fun getFrameworkDir(context: Context): File = StorageUtil.getFrameworkDir(context, finAppletStoreName, frameworkVersion)

    /** The framework's page a web game runs in. */
    fun getFrameworkGameFrameHtml(context: Context): File = File(getFrameworkDir(context), "script/game-frame.html")

    /** A web game's script and settings in its package. */
    fun getGameJsFile(context: Context): File = File(getMiniAppSourceDir(context), "game.js")

    fun getGameJsonFile(context: Context): File = File(getMiniAppSourceDir(context), "game.json")

    /** The file of the applet's package at the page's path [src] (from the package's root). */
    fun getMiniAppResourcePath(context: Context, src: String): File = File(getMiniAppSourceDir(context), src.trimStart('/'))

    /** The file [name] of the applet's unzipped package. */
    fun getMiniAppSourcePendingFile(context: Context, name: String): File = File(getMiniAppSourceDir(context), name)

    /** The file [name] kept beside the applet's package (a stream-loaded applet's own files). */
    fun getLocalFile(context: Context, name: String): File =
        File(StorageUtil.getMiniAppDir(context, finAppletStoreName, frameworkVersion, appId), name)

    /** Where a finfile:// path (usr/, temp/, store/) of this applet is on the device. */
    fun getFinFileAbsolutePath(context: Context, finFilePath: String): String =
        com.syvonix.lib.applet.appletdir.AbsAppletDirProvider.convertFinFilePath(context, this, finFilePath)

    /** Whether the applet's window (app.json) hides the capsule's more / close button. */
    val isHideNavigationBarMoreButton: Boolean get() = appJson.optJSONObject("window")?.optBoolean("navigationBarHideMoreButton") == true
    val isHideNavigationBarCloseButton: Boolean get() = appJson.optJSONObject("window")?.optBoolean("navigationBarHideCloseButton") == true

    /** Reads app.json from the unzipped package; false when it isn't there. Either way the config is initialized. */
    fun load(context: Context): Boolean {
        val file = File(getMiniAppSourceDir(context), "app.json")
        if (file.isFile) appJson = JSONObject(file.readText())
        initialized = true
        initializeCallbacks.toList().also { initializeCallbacks.clear() }.forEach { it.onInitialize(this) }
        return file.isFile
    }

    private var initialized = false
    private val initializeCallbacks = mutableListOf<InitializeCallback>()

    /** [callback] hears once that the config read the applet's package (at once when it did). */
    fun addOnInitializeCallback(callback: InitializeCallback) {
        if (initialized) callback.onInitialize(this) else initializeCallbacks.add(callback)
    }

    interface InitializeCallback {
        fun onInitialize(config: AppConfig)
    }
}
