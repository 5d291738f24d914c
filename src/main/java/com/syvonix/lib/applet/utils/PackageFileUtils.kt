package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.loader.stream.AppIdChecker
import com.syvonix.lib.applet.main.host.Host
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile

/** Files of an applet's package, whether unzipped or kept as its one stream file. */
object PackageFileUtils {

    /**
     * The file [name] of the applet's package: from [rootPath] when it is there, else from the
     * package's stream file; null when neither has it.
     */
    @JvmStatic
    fun readFile(host: Host, name: String, rootPath: String): ByteArray? {
        val file = File(rootPath, name)
        if (file.isFile) return file.readBytes()
        val stream = host.getFinContext().packageManager.getSourceFile()
        if (!stream.isFile) return null
        return readZipEntry(stream, name.removePrefix("/"))
    }

    private fun readZipEntry(zipFile: File, name: String): ByteArray? = runCatching {
        ZipFile(zipFile).use { zip -> zip.getEntry(name)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
    }.getOrNull()

    /** Whether the applet [info] is loaded as one stream file. */
    @JvmStatic
    fun isStreamLoadEnabled(info: FinAppInfo, context: Context): Boolean = AppIdChecker.isStreamLoad(info.appId)

    /** The framework file that [url] names, from the framework's package file; null when it lacks it. */
    @JvmStatic
    fun getStreamLoadFrameworkResponse(context: Context, url: String, config: AppConfig): WebResourceResponse? {
        val name = url.substringAfter(config.getFrameworkDir(context).absolutePath).substringBefore('?').removePrefix("/")
        val bytes = readZipEntry(config.getStreamLoadFrameworkFile(context), name) ?: return null
        return response(name, bytes)
    }

    /** The applet's file that [url] names, from its package (unzipped or stream file); null when it lacks it. */
    @JvmStatic
    fun getMiniAppSourceResponse(host: Host, url: String, config: AppConfig): WebResourceResponse? {
        val root = config.getMiniAppSourcePath(host.activity)
        val name = url.substringAfter(root).substringBefore('?')
        return readFile(host, name, root)?.let { response(name, it) }
    }

    private fun response(name: String, bytes: ByteArray) = WebResourceResponse(FileUtils2.getMimeType(name), "UTF-8", ByteArrayInputStream(bytes))

    /** The framework's file [name] from its package file, when [info] loads as a stream; else null (it is in the framework's folder). */
    @JvmStatic
    fun readFrameworkFile(context: Context, info: FinAppInfo, name: String): ByteArray? {
        if (!isStreamLoadEnabled(info, context)) return null
        val config = AppConfig(info.appId, info.finStoreConfig?.storeName.orEmpty(), info.frameworkVersion)
        return readZipEntry(config.getStreamLoadFrameworkFile(context), name)
    }

    /** The package's file [name] in the applet's source folder, taken from the package's stream file when only it holds it. */
    @JvmStatic
    fun getAppSourceFile(host: Host, name: String): File = resolvePackageFile(host, name)

    /** Puts the package's file [name] in the applet's source folder when only the package's stream file holds it; that file. */
    @JvmStatic
    fun resolvePackageFile(host: Host, name: String): File {
        val root = host.getAppConfig().getMiniAppSourcePath(host.activity)
        val file = File(root, name)
        if (file.isFile) return file
        val bytes = readFile(host, name, root) ?: return file
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file
    }
}
