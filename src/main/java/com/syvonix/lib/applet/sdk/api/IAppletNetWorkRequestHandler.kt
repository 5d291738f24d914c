/*
 * Contract for a host that runs applet requests, uploads and downloads itself. Each delegated call
 * gets the applet info and JSON parameters, reports its outcome once through
 * ResultDispatchCallback, and sends interim data through the progress or chunk callback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

abstract class IAppletNetWorkRequestHandler {

    enum class DelegateNetWorkAPI {
        Request,
        UploadFile,
        DownloadFile
    }

    interface ResultDispatchCallback {
        fun dispatchResult(
            delegateResult: DelegateResult,
            statusCode: Int,
            data: String?,
            responseHeaders: Map<String, List<String>>,
            errMsg: String?
        )
    }

    interface ProgressDispatchCallback {
        /**
         * Keys for entries of the map given to dispatchProgress, so the receiver can read byte
         * counts, progress and the task id by name.
         */
        companion object {
            const val totalBytesWrittenKey = "totalBytesWritten"
            const val totalBytesExpectedToWriteKey = "totalBytesExpectedToWrite"
            const val totalBytesSentKey = "totalBytesSent"
            const val totalBytesExpectedToSendKey = "totalBytesExpectedToSend"
            const val progressKey = "progress"
            const val taskIdKey = "taskId"
        }

        fun dispatchProgress(progressInfo: Map<String, Any?>)
    }

    interface ChunkedDispatchCallback {
        /**
         * Only getRequestResult receives this callback, so chunked data comes from plain requests
         * and never from uploads or downloads.
         */
        fun dispatchChunked(chunked: ByteArray, isComplete: Boolean)
    }

    /**
     * 委托给实现类处理的网络接口
     */
    open fun delegateAPIs(): List<DelegateNetWorkAPI> {
        return listOf(
            DelegateNetWorkAPI.Request, DelegateNetWorkAPI.UploadFile,
            DelegateNetWorkAPI.DownloadFile
        )
    }

    /**
     * Calls delegateAPIs on every check, so an override that returns an empty list leaves every
     * type undelegated.
     */
    fun isAPIDelegated(type: DelegateNetWorkAPI): Boolean {
        return delegateAPIs().contains(type)
    }


    abstract fun getRequestResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        chunked: ChunkedDispatchCallback
    )

    abstract fun getUploadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        progress: ProgressDispatchCallback

    )

    abstract fun getDownloadFileResult(
        appInfo: FinAppInfo,
        param: JSONObject,
        callback: ResultDispatchCallback,
        progress: ProgressDispatchCallback
    )
}
