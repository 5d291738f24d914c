/*
 * Fetches a prebuilt J2V8 archive matching the device CPU ABI and unpacks it into the app's J2V8
 * library directory. download queues an asynchronous OkHttp request. Its callback streams the body
 * into a working file and, only if that step succeeded, calls install. install renames the file to
 * the downloaded name and unzips it. Failures at each stage are only logged, and nothing retries.
 */
package com.syvonix.lib.applet.service.j2v8.download

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.buffer
import okio.sink
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.CpuAbiUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.UnzipUtil
import java.io.File
import java.io.IOException

internal class J2V8Downloader(private val context: Context) {

    // Picks the archive matching the device ABI, arm64-v8a when unknown.
    private fun getDownloadUrl(): String {
        // Any ABI outside the four listed, such as "mips", falls back to the arm64-v8a archive.
        val downloadPath = when (CpuAbiUtils.getAbi()) {
            "armeabi-v7a" -> "armeabi-v7a.zip"
            "arm64-v8a" -> "arm64-v8a.zip"
            "x86" -> "x86.zip"
            "x86_64" -> "x86_64.zip"
            else -> "arm64-v8a.zip"
        }
        return "$J2V8_DOWNLOAD_BASE_URL$downloadPath"
    }

    fun download() {
        val downloadUrl = getDownloadUrl()
        val request = Request.Builder()
            .url(downloadUrl)
            .build()
        // enqueue returns at once and the callbacks run on OkHttp threads, so download returns
        // before anything is written.
        FinHttpManager.instance
            .okhttpClient
            .newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "J2V8 download failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    val j2v8DirPath = StorageUtil.getJ2V8Dir(context)
                    val j2v8Dir = File(j2v8DirPath)
                    if (!j2v8Dir.exists()) {
                        j2v8Dir.mkdirs()
                    }
                    // The working file has a fixed name, so a leftover from an earlier attempt is
                    // deleted before writing.
                    val downloadingFile = File(j2v8DirPath, "j2v8Downloading")
                    var success = true
                    var sink: BufferedSink? = null
                    try {
                        // A non-2xx status throws into the catch below, which marks the attempt as
                        // failed so install is skipped.
                        if (!response.isSuccessful) {
                            throw IOException("J2V8 download http code ${response.code}")
                        }
                        if (downloadingFile.exists()) {
                            downloadingFile.delete()
                        }
                        sink = downloadingFile.sink().buffer()
                        val body = response.body
                        // A null body leaves the file empty, yet success stays true, so install
                        // still runs on it.
                        if (body != null) {
                            sink.writeAll(body.source())
                        }
                        sink.close()
                    } catch (e: Throwable) {
                        success = false
                        FLog.e(TAG, "save j2v8 failed", e)
                    } finally {
                        // The finally block closes the sink and response on every path, including
                        // after the explicit close above.
                        sink?.close()
                        response.close()
                    }
                    if (success) {
                        install(downloadingFile)
                    }
                }
            })
    }

    fun install(downloadingFile: File) {
        // The previous archive is removed first so the rename has a free target.
        val downloadedPath = StorageUtil.getJ2V8Dir(context) + "j2v8Downloaded"
        val downloadedFile = File(downloadedPath)
        if (downloadedFile.exists()) {
            downloadedFile.delete()
        }
        downloadingFile.renameTo(downloadedFile)

        val j2v8LibDirPath = StorageUtil.getJ2V8LibDir(context)
        val j2v8LibDir = File(j2v8LibDirPath)
        if (!j2v8LibDir.exists()) {
            j2v8LibDir.mkdirs()
        }
        // The unzip outcome is reported only to UnzipListener, which just logs it.
        UnzipUtil.unzip(
            downloadedFile.path,
            j2v8LibDirPath,
            null,
            callback = UnzipListener()
        )
    }

    companion object {
        private const val J2V8_DOWNLOAD_BASE_URL = "https://www-cdn.example/sdk/j2v8/"
        private const val TAG = "J2V8Downloader"
    }

    /**
     * Both callbacks log at debug level only, and errorMsg is not recorded.
     */
    internal class UnzipListener : UnzipCallback {

        override fun onSuccess() {
            FLog.d(TAG, "j2v8 unzip success")
        }

        override fun onFailure(errorMsg: String) {
            FLog.d(TAG, "j2v8 unzip failure")
        }
    }
}
