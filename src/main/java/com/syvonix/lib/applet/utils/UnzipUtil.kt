package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File

interface UnzipCallback {
    fun onSuccess()
    fun onFailure(msg: String)
}

/**
 * Unzips a package (applet or framework) into a folder; entries made with a password need it,
 * plain entries are read as they are.
 */
object UnzipUtil {

    /** Unzips at once; true when every entry (or every one [include] takes) came out. */
    @JvmStatic
    fun unzip(
        zipPath: String,
        destPath: String,
        password: String?,
        include: ((String) -> Boolean)? = null,
        onProgress: ((Int) -> Unit)? = null
    ): Boolean = try {
        extract(zipPath, destPath, password, include, onProgress)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /** Unzips on a background thread and tells [callback] the outcome. */
    @JvmStatic
    fun unzip(
        zipPath: String,
        destPath: String,
        password: String?,
        include: ((String) -> Boolean)? = null,
        onProgress: ((Int) -> Unit)? = null,
        callback: UnzipCallback
    ) {
        Thread {
            try {
                extract(zipPath, destPath, password, include, onProgress)
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onFailure(e.message ?: e.toString())
            }
        }.start()
    }

    private fun extract(zipPath: String, destPath: String, password: String?, include: ((String) -> Boolean)?, onProgress: ((Int) -> Unit)?) {
        File(destPath).mkdirs()
        val zip = if (password.isNullOrEmpty()) ZipFile(zipPath) else ZipFile(zipPath, password.toCharArray())
        val headers = zip.fileHeaders.filter { include?.invoke(it.fileName) ?: true }
        headers.forEachIndexed { i, header ->
            zip.extractFile(header, destPath)
            onProgress?.invoke((i + 1) * 100 / headers.size)
        }
    }
}
