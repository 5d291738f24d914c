package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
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
        return runCatching {
            ZipFile(stream).use { zip -> zip.getEntry(name.removePrefix("/"))?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
        }.getOrNull()
    }

    /** Puts the package's file [name] in the applet's source folder when only the package's stream file holds it. */
    @JvmStatic
    fun resolvePackageFile(host: Host, name: String) {
        val root = host.getAppConfig().getMiniAppSourcePath(host.activity)
        val file = File(root, name)
        if (file.isFile) return
        val bytes = readFile(host, name, root) ?: return
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
