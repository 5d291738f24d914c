package com.syvonix.lib.applet.utils

import java.io.File
import java.io.InputStream

/** File helpers of the runtime: delete, copy, keep only some files of a folder. */
object FileUtils2 {

    /** The file:// URL of [path]. */
    @JvmStatic
    fun toFileUrl(path: String): String = android.net.Uri.fromFile(File(path)).toString()

    /** The MIME type of the file [path] by its name. */
    @JvmStatic
    fun getMimeType(path: String): String =
        if (path.endsWith(".js")) "application/javascript" else java.net.URLConnection.guessContentTypeFromName(path) ?: "text/plain"

    /** Makes the folder (and those above it) unless it is there. */
    @JvmStatic
    fun ensureDirectory(dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    @JvmStatic
    fun deleteFile(path: String?): Boolean = path != null && File(path).deleteRecursively()

    @JvmStatic
    fun delete(path: String?): Boolean = deleteFile(path)

    /** Copies [source] to [path], making its folder. */
    @JvmStatic
    fun writeToFile(source: InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        source.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    @JvmStatic
    fun copy(src: String, dst: String) {
        writeToFile(File(src).inputStream(), dst)
    }

    /** Deletes everything under [dirPath] but the [keep] files (and the folders leading to them). */
    @JvmStatic
    fun retainFiles(dirPath: String, keep: List<File>) {
        val kept = keep.map { it.absolutePath }
        fun walk(dir: File) {
            dir.listFiles()?.forEach { f ->
                val path = f.absolutePath
                when {
                    kept.contains(path) -> {}
                    f.isDirectory && kept.any { it.startsWith(path + File.separator) } -> walk(f)
                    else -> f.deleteRecursively()
                }
            }
        }
        walk(File(dirPath))
    }

    /** The text of [file], or null when it can't be read. */
    @JvmStatic
    fun readText(file: File): String? = runCatching { file.readText() }.getOrNull()
}
