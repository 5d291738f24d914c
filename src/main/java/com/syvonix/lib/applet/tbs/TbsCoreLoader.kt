/*
 * Prepares the QbSdk (X5) web core and reports progress through TbsInitCallback. checkInit is the
 * entry point. It returns early when TBS is disabled or a core version already exists. Otherwise
 * it either downloads a core file from config.tbsCoreUrl and installs it locally, or leaves
 * download and init to QbSdk. On the local path, a JSON cache of the URL and ETag decides between
 * a HEAD check and a full GET, and a finished download is copied to an install file and handed to
 * QbSdk. Both paths can end in pollTbsInstall, and callbacks may arrive on OkHttp or Timer
 * background threads rather than the caller's thread.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.utils.TbsLog
import com.tencent.smtt.utils.TbsLogClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

open class TbsCoreLoader(private val context: Context) {

    /**
     * Created only when the local-core path makes its first request, and shared by the HEAD check
     * and the full download; the 100-second limits apply to connecting, reading and writing
     * separately.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 初始化 TBSCore 的方法
     * 1.如果禁用了TBS或已存在TBSCore，则直接回调
     * 2.如果启用自定义TBSCore，则下载指定TBSCore资源文件，并注入到TBS中
     * 3.否则开启非WiFi下载，设置TBS的监听并初始化X5环境
     */
    fun checkInit(config: FinAppConfig, callback: TbsInitCallback? = null) {
        // Disabled TBS returns before any QbSdk call, so onTbsDisabled is the only callback in
        // this case.
        if (config.isDisableTbs) {
            FLog.d(TAG, "Tbs is disabled")
            callback?.onTbsDisabled()
            return
        }

        // These setup calls run before the version query, so they take effect for every later
        // path, including the local-core install.
        QbSdk.disableSensitiveApi()
        TbsLog.setTbsLogClient(TbsLogClient(context))
        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d(TAG, "tbsVersion: $tbsVersion")

        // A positive version means a core is already installed; the callback then fires
        // synchronously on the caller's thread with true.
        if (tbsVersion > 0) {
            callback?.onViewInitFinished(true)
            return
        }

        //如果启用自定义TBSCore，则下载指定TBSCore资源文件，并注入到TBS中
        if (config.isUseLocalTbsCore) {
            // The local path returns here, so setDownloadWithoutWifi and TbsCoreListener below are
            // never registered for it.
            initLocalTbsCore(config, callback)
            return
        }

        // If the SDK reports it cannot load X5, reset clears its state and the check is repeated;
        // the result is only logged.
        var coreLoaded = QbSdk.canLoadX5(context)
        FLog.d(TAG, "Tbs canLoadX5: $coreLoaded")
        if (!coreLoaded) {
            QbSdk.reset(context)
            coreLoaded = QbSdk.canLoadX5(context)
            FLog.d(TAG, "Tbs reset canLoadX5: $coreLoaded")
        }
        // SDK core download is allowed on any network, and TbsCoreListener forwards the SDK's
        // download and install events to the callback.
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.setTbsListener(TbsCoreListener(callback))
        QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
                FLog.d(TAG, "onViewInitFinished isX5Core: $isX5Core")
                // A false isX5Core does not end init: pollTbsInstall keeps checking the version
                // for about a minute in case the core becomes available later.
                if (isX5Core) {
                    callback?.onViewInitFinished(true)
                } else {
                    pollTbsInstall(callback, false)
                }
            }

            override fun onCoreInitFinished() {
                FLog.d(TAG, "onCoreInitFinished")
            }
        })
    }

    /**
     * 初始化自定义TBSCore的方法
     * 1.如果本地生成的缓存的配置的url与现在配置的url相等，则认为配置没有改变
     * 2.配置没有改变，则再次调用接口，获取ETag的元数据
     * 2.1 如果缓存的ETag与重新获取的ETag 相等，则认为内嵌的更新版本包与现在下载的文件一致，则执行安装该包的方法
     * 2.2 如果缓存的ETag与重新获取的ETag 不相等，则认为内嵌的更新版本包与现在下载的文件不一致，则执行下载文件的流程，并更新ETAG缓存
     * 3.其他情况直接执行下载文件的流程
     */
    private fun initLocalTbsCore(config: FinAppConfig, callback: TbsInitCallback?) {
        FLog.d(TAG, "initLocalTbsCore")
        // The ABI file name is appended directly, so tbsCoreUrl must end with a path separator; a
        // base ending in "/core/" on an arm64-v8a device yields "/core/arm64-v8a_release.tbs", and
        // every other ABI gets the armeabi file.
        val url =
            config.tbsCoreUrl + if (Build.CPU_ABI == "arm64-v8a") "arm64-v8a_release.tbs" else "armeabi_release.tbs"
        // 文件目录
        val destFileDir = StorageUtil.getTbsCoreDir(context)
        // 源文件
        val srcFile = File(destFileDir, "tbs_core_release.apk")
        // 缓存下载后的eTag
        val cacheFile = StorageUtil.getTbsCoreCacheFile(context)

        // 安装tbscore
        fun install() {
            FLog.d(TAG, "initLocalTbsCore install")

            // 目的文件
            val destFile = File(destFileDir, "tbs_core_install.apk")
            // Copying instead of renaming keeps srcFile as the cached download that later runs
            // compare by ETag; any copy or install error reports onViewInitFinished(false).
            try {
                // 每次都把源文件拷贝到目标文件执行安装
                destFile.delete()
                srcFile.copyTo(destFile, true)
                installLocalTbsCore(destFile, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onViewInitFinished(false)
            }
        }

        // 下载tbscore
        fun download() {
            // Deleting both the source file and the ETag cache first means an interrupted download
            // leaves nothing that would send the next run down the HEAD-check path.
            FLog.d(TAG, "initLocalTbsCore download")
            //删除已下载的源文件
            srcFile.delete()

            //删除下载信息的缓存文件
            cacheFile.delete()

            // Bytes go to this .tmp file and are renamed to srcFile only after the stream is fully
            // read.
            val tempFile = File(destFileDir, "tbs_core_release.apk.tmp")
            // A creation failure here is only logged; the response handler creates the file again
            // if it is still missing.
            if (!tempFile.exists() || !tempFile.isFile) {
                try {
                    val isSuccess = tempFile.createNewFile()
                    FLog.d(TAG, "initLocalTbsCore download tempFile isSuccess:$isSuccess exists:${tempFile.exists()}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val request = Request.Builder()
                .url(url)
                .build()
            // enqueue runs these callbacks on OkHttp background threads, so the progress, finish
            // and install calls all happen off the caller's thread.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "initLocalTbsCore download failed: ${e.message}")
                    tempFile.delete()
                    callback?.onDownloadFinish(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    FLog.d(TAG, "initLocalTbsCore download code: $code")
                    // Only status 200 counts as success; any other code, such as 204 or 304,
                    // deletes the temp file and reports onDownloadFinish(false).
                    if (code == 200) {
                        var ins: InputStream? = null
                        var bos: BufferedOutputStream? = null
                        try {
                            val body = response.body!!
                            // contentLength is -1 when the server sends no length; the percent
                            // computed is then negative, and the contentLength guard below
                            // suppresses every progress report.
                            val contentLength = body.contentLength()
                            ins = body.byteStream()
                            val exists = tempFile.exists()
                            FLog.d(TAG, "initLocalTbsCore download tempFile exists = $exists")
                            if (!exists) {
                                tempFile.parentFile?.mkdirs()
                                tempFile.createNewFile()
                                FLog.d(TAG, "initLocalTbsCore download tempFile exists = ${tempFile.exists()}")
                            }
                            bos = BufferedOutputStream(FileOutputStream(tempFile))
                            // 当前下载的大小
                            var currentLength = 0
                            // 缓冲数据
                            val buff = ByteArray(8 * 1024)
                            var len: Int
                            // 当前的百分比
                            var percentLast = -1
                            // If each read returns 8192 bytes and contentLength is 20000, the
                            // percents are 40, 81 and 100; a percent is reported only when it
                            // differs from the previous one.
                            while (ins.read(buff).also { len = it } != -1) {
                                bos.write(buff, 0, len)
                                currentLength += len
                                val percent = (currentLength * 1.0f / contentLength * 100).toInt()
                                if (contentLength > 0 && percent != percentLast) {
                                    FLog.d(TAG, "initLocalTbsCore Tbs onDownloadProgress : $percent")
                                    callback?.onDownloadProgress(percent)
                                    percentLast = percent
                                }
                            }
                            bos.flush()
                            tempFile.renameTo(srcFile)
                            callback?.onDownloadFinish(true)
                            // 解析 Header中的eTag，判断是否需要更新来缓存
                            val eTag = response.header("Etag")
                            FLog.d(TAG, "initLocalTbsCore download eTag: $eTag")
                            val value = TbsCoreDownloadInfoCache(url, eTag)
                            // 开始写入eTag的缓存文件
                            if (cacheFile.exists()) {
                                if (!cacheFile.isFile) {
                                    cacheFile.createNewFile()
                                }
                            } else {
                                cacheFile.createNewFile()
                            }
                            cacheFile.writeText(gSon.toJson(value))
                            FLog.d(TAG, "initLocalTbsCore download success")
                            // 最后执行安装
                            install()
                        } catch (e: Exception) {
                            // Any failure after the response arrived deletes the temp file, the
                            // source and the cache, so the next run starts from a full download.
                            e.printStackTrace()
                            tempFile.delete()
                            srcFile.delete()
                            cacheFile.delete()
                            callback?.onDownloadFinish(false)
                        } finally {
                            // Both streams are closed whether or not the copy finished; either may
                            // still be null if the failure came early.
                            IoUtils.closeQuietly(ins, bos)
                        }
                    } else {
                        // The body is not read on this branch, so the response is closed
                        // explicitly before reporting failure.
                        response.close()
                        tempFile.delete()
                        callback?.onDownloadFinish(false)
                    }
                }
            })
        }

        fun checkDownload(tbsCoreDownloadInfoCache: TbsCoreDownloadInfoCache) {
            FLog.d(TAG, "initLocalTbsCore checkDownload")
            // 构建只获取Header的检测请求
            val request = Request.Builder()
                .url(url)
                .method("HEAD", null).build()
            // A HEAD request returns only headers, so the ETag can be compared without
            // transferring the core file; a network failure falls back to installing the existing
            // srcFile, which came from a completed download.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "initLocalTbsCore checkDownload failed: ${e.message}")
                    // 检测失败了，先执行安装，只要存在源文件就是没问题的
                    install()
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    FLog.d(TAG, "initLocalTbsCore checkDownload code: $code")
                    if (code == HttpURLConnection.HTTP_OK) {
                        // 查到了就比对ETag
                        val eTag = response.header("Etag")
                        FLog.d(TAG, "initLocalTbsCore checkDownload eTag: $eTag")
                        // The cached eTag is known to be non-blank here, so a missing Etag header
                        // never matches and causes a fresh download.
                        if (eTag == tbsCoreDownloadInfoCache.eTag) {
                            install()
                        } else {
                            // 进行文件下载更新
                            download()
                        }
                    } else {
                        // 查不到都是直接进行安装
                        install()
                    }
                }
            })
        }

        // 判断是否下载过
        if (srcFile.exists() && srcFile.length() > 0 && cacheFile != null && cacheFile.exists()) {
            // 如果找到
            var tbsCoreDownloadInfoCache: TbsCoreDownloadInfoCache? = null
            // The cache is consulted only when srcFile is non-empty and the cache file exists;
            // blank or unparseable JSON leaves the cache null, which leads to a fresh download.
            val cacheText = cacheFile.readText()
            if (cacheText.isNotBlank()) {
                try {
                    tbsCoreDownloadInfoCache =
                        gSon.fromJson(cacheText, TbsCoreDownloadInfoCache::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                FLog.d(TAG, "initLocalTbsCore cache: $tbsCoreDownloadInfoCache")
            }
            // A changed tbsCoreUrl or ABI changes url, so the cached entry no longer matches; for
            // example, a cache saved for the armeabi file is ignored on an arm64-v8a device with
            // the same base.
            if (tbsCoreDownloadInfoCache != null &&
                tbsCoreDownloadInfoCache.url == url &&
                !tbsCoreDownloadInfoCache.eTag.isNullOrBlank()
            ) {
                // 如果存在url也一样，切版本号不为空，则尝试进行版本号对比，是否需要更新
                checkDownload(tbsCoreDownloadInfoCache)
                return
            }
        }
        // 否者进行下载
        download()
    }

    /**
     * 异步安装本地的TBSCore文件并初始化X5环境，随后轮询安装结果
     */
    private fun installLocalTbsCore(file: File, callback: TbsInitCallback?) {
        FLog.d(TAG, "installLocalTbsCore start")
        runAsync {
            // Both SDK calls and the start of polling run inside runAsync; an exception from them
            // reports onViewInitFinished(false) and polling never starts.
            try {
                QbSdk.installLocalTbsCore(context, 1, file.absolutePath)
                QbSdk.initX5Environment(context, TbsPreInitCallback())
                // 开始轮询，直到，查询到版本则直接回调
                pollTbsInstall(callback, true)
            } catch (e: Exception) {
                FLog.d(TAG, "installLocalTbsCore：${e.message}")
                callback?.onViewInitFinished(false)
            }
        }
    }

    /**
     * 轮询配置TBSCore是否初始化完成
     */
    private fun pollTbsInstall(callback: TbsInitCallback?, isLocalTbsCore: Boolean) {
        // The first tick runs at 0 ms and then once every 1000 ms, so the 60th failed check, which
        // reports false, comes about 59 seconds after scheduling.
        try {
            var i = 0
            // 开始轮询，直到，查询到版本则直接回调
            val timer = Timer()
            //只轮询0-60秒
            timer.schedule(object : TimerTask() {
                override fun run() {
                    i++
                    val tbsVersion = QbSdk.getTbsVersion(context)
                    FLog.d(TAG, "isLocalTbsCore=$isLocalTbsCore  pollCheckTbsInstall version: $tbsVersion")
                    // A positive version on any tick reports true and cancels the timer, so no
                    // later tick reports again.
                    if (tbsVersion > 0) {
                        FLog.d(TAG, "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall success")
                        callback?.onViewInitFinished(true)
                        timer.cancel()
                    } else {
                        //60秒失败
                        if (i >= 60) {
                            callback?.onViewInitFinished(false)
                            timer.cancel()
                        }
                    }
                }
            }, 0, 1000)
        } catch (e: Exception) {
            // Only failures while creating or scheduling the timer reach this block; exceptions
            // thrown inside run occur on the timer thread and are not caught here.
            FLog.d(TAG, "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall：${e.message}")
            callback?.onViewInitFinished(false)
        }
    }

    /**
     * Used only by the local install path. It just logs, because that path learns the result by
     * polling the core version.
     */
    class TbsPreInitCallback : QbSdk.PreInitCallback {
        override fun onCoreInitFinished() {
            FLog.d(TAG, "installLocalTbsCore onCoreInitFinished")
        }

        override fun onViewInitFinished(isX5Core: Boolean) {
            FLog.d(TAG, "installLocalTbsCore onViewInitFinished isX5Core: $isX5Core")
        }
    }

    /**
     * Maps SDK listener events onto TbsInitCallback. A download counts as successful only when the
     * reported value is exactly 100, and install completion is forwarded only for code 200, while
     * other codes are only logged.
     */
    class TbsCoreListener(private val callback: TbsInitCallback?) : TbsListener {
        override fun onDownloadFinish(progress: Int) {
            FLog.d(TAG, "Tbs onDownloadFinish : $progress")
            callback?.onDownloadFinish(progress == 100)
        }

        override fun onInstallFinish(code: Int) {
            FLog.d(TAG, "Tbs onInstallFinish : $code")
            if (code == 200) {
                callback?.onInstallFinish()
            }
        }

        override fun onDownloadProgress(progress: Int) {
            FLog.d(TAG, "Tbs onDownloadProgress : $progress")
            callback?.onDownloadProgress(progress)
        }

    }

    /**
     * 安装TbsCore的监听
     */
    interface TbsInitCallback {
        /**
         * 禁用TbsCore的回调
         */
        fun onTbsDisabled()

        /**
         * TbsCore下载进度回调
         * @param progress 当前的百分比
         */
        fun onDownloadProgress(progress: Int)

        /**
         * TbsCore下载成功与否的回调
         * @param isSuccess true为成功，false则失败
         */
        fun onDownloadFinish(isSuccess: Boolean)

        /**
         * TbsCore安装成功的回调
         */
        fun onInstallFinish()

        /**
         * TbsCore的View初始化完成的回调
         * @param isX5Core true表示已经使用TbsCore，false则表示没有使用TbsCore
         */
        fun onViewInitFinished(isX5Core: Boolean)
    }

    companion object {
        /**
         * Log tag shared by the loader and its nested classes.
         */
        private const val TAG = "Tbs"
    }
}
