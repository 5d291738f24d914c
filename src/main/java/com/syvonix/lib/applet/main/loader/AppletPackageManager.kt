package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/** An applet's package files on the device: its one package (or stream file), or its sub-packages. */
class AppletPackageManager(private val host: Host) {

    private val info get() = host.finAppInfo
    private val storeName get() = info.finStoreConfig.storeName

    fun hasSubpackages(): Boolean = !info.packages.isNullOrEmpty()

    fun isSubpackagesLoad(): Boolean = hasSubpackages()

    /** Where the sub-package [name] is kept once downloaded. */
    fun getPackageFile(name: String?): File =
        StorageUtil.getMiniAppStorePackageFile(host.activity, storeName, info.frameworkVersion, info.appId, name)

    /** The applet's package as one stream file (stream loading). */
    @get:JvmName("sourceFileValue")
    val sourceFile: File get() = getSourceFile()

    fun getSourceFile(): File = StorageUtil.getStreamLoadFile(host.activity, storeName, info.frameworkVersion, info.appId)

    /** Loads the sub-package [name]; [callback] hears the outcome. */
    fun loadSubpackage(name: String, callback: com.syvonix.lib.applet.interfaces.FinCallback<File>) =
        com.syvonix.lib.applet.packages.loader.SubpackageLoader(host).load(name, callback)

    /** Loads the sub-package [pkg]; [callback] hears it back, or the load's error. */
    fun loadPackage(pkg: Package, callback: com.syvonix.lib.applet.modules.callback.FinSimpleCallback<Package>) {
        loadSubpackage(pkg.name.orEmpty(), object : com.syvonix.lib.applet.modules.callback.FinSimpleCallback<File>() {
            override fun onSuccess(result: File?) = callback.onSuccess(pkg)
            override fun onError(code: Int, message: String?) = callback.onError(code, message)
        })
    }

    /** Loads all the applet's sub-packages, in order; [callback] hears them all, or the first error. */
    fun loadPackages(callback: com.syvonix.lib.applet.modules.callback.FinSimpleCallback<List<Package>>) {
        val packages = info.packages.orEmpty()
        fun next(index: Int) {
            if (index == packages.size) return callback.onSuccess(packages)
            loadPackage(packages[index], object : com.syvonix.lib.applet.modules.callback.FinSimpleCallback<Package>() {
                override fun onSuccess(result: Package?) = next(index + 1)
                override fun onError(code: Int, message: String?) = callback.onError(code, message)
            })
        }
        next(0)
    }

    /** Bundled (assets) sub-packages: each is copied from assets "<name>.zip" to its place. */
    fun loadLocalAssetsPackages(packages: List<Package>, onResult: (Boolean, Int?, String?) -> Unit) {
        try {
            packages.forEach { pkg ->
                host.activity.assets.open("${pkg.name}.zip").use { input ->
                    val file = getPackageFile(pkg.name)
                    file.parentFile?.mkdirs()
                    file.outputStream().use { input.copyTo(it) }
                }
            }
            onResult(true, null, null)
        } catch (e: Exception) {
            onResult(false, 13015, e.message)
        }
    }
}
