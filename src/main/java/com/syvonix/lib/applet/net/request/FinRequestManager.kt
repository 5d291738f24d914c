/*
 * Merges concurrent requests that share a key: the first request for a key runs, while later ones
 * only wait in a per-key list for its outcome. On success, every waiting callback gets the same
 * result and the key is cleared. On failure, the failed request gets the error and the next
 * waiting request, if any, is run. The map is touched only inside synchronized(this), while
 * callbacks and retries run outside the lock.
 */
package com.syvonix.lib.applet.net.request

import com.syvonix.lib.applet.modules.log.FLog

object FinRequestManager {

    /**
     * Maps a request key to its list, whose first element is the request currently in flight.
     */
    private val cacheLazy = lazy { HashMap<String, MutableList<FinRequest<*>>>() }
    private val finRequestCache by cacheLazy

    fun requestWithoutDuplicate(finRequest: FinRequest<*>, function: () -> Unit) {
        val key = finRequest.key
        val needCancel = synchronized(this) {
            var finRequests = finRequestCache[key]
            if (finRequests == null) {
                finRequests = mutableListOf()
                finRequestCache[key] = finRequests
            }
            // Example: the first call for key "a" finds an empty list, so needCancel is false and
            // function runs. A second call finds [r1], adds r2 and gets true, so it never runs its
            // function and only waits.
            val needCancel = finRequests.isNotEmpty()
            finRequests.add(finRequest)
            FLog.d("FinRequestManager", "requestWithoutDuplicate ${finRequest.key}, $needCancel, $finRequests")
            needCancel
        }
        // The request work runs after the lock is released, so it does not hold up other keys.
        if (!needCancel) {
            function()
        }
    }

    fun <T> onRequestWithoutDuplicateSuccess(finRequest: FinRequest<T>, result: T, delay: Long = 0L) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequest:$finRequest")
        val key = finRequest.key
        val finRequests = synchronized(this) {
            val finRequests = finRequestCache[key] as? MutableList<FinRequest<T>>
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequests:$finRequests")
            finRequests?.apply {
                if (isNotEmpty()) {
                    remove(finRequest)
                }
            }
            // The whole key is dropped, so a request arriving after this starts a fresh run
            // instead of joining a finished list.
            finRequestCache.remove(key)
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequestCache:$finRequestCache")
            finRequests
        }
        // 先直接处理当前的request回调
        finRequest.callback?.onSuccess(result)
        // 剩下的request回调通知成功
        if (finRequests != null) {
            val iterator = finRequests.iterator()
            // With a delay, each waiting callback is followed by a sleep on the calling thread,
            // which blocks that thread for about delay times the number of waiting requests.
            if (delay > 0) {
                while (iterator.hasNext()) {
                    iterator.next().callback?.onSuccess(result)
                    try {
                        Thread.sleep(delay)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                while (iterator.hasNext()) {
                    iterator.next().callback?.onSuccess(result)
                }
            }
            finRequests.clear()
        }
    }

    fun <T> onRequestWithoutDuplicateFailure(
        code: Int,
        message: String,
        finRequest: FinRequest<T>,
        function: ((FinRequest<T>) -> Unit)? = null
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequest:$finRequest")
        val key = finRequest.key
        val nextFinRequest = synchronized(this) {
            val finRequests = finRequestCache[key]
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequests:$finRequests")
            finRequests?.apply {
                if (isNotEmpty()) {
                    remove(finRequest)
                }
            }
            // If the failed request was the only one, the key is dropped and nothing more runs.
            if (finRequests.isNullOrEmpty()) {
                finRequestCache.remove(key)
                null
            } else {
                // 取list中的下一个finRequest
                val nextFinRequest = finRequests[0] as? FinRequest<T>
                FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure nextFinRequest:$nextFinRequest")
                nextFinRequest
            }
        }
        // 先处理当前失败的回调
        finRequest.callback?.onError(code, message)
        // 有list中还有其他的finRequest，继续处理list中的下一个finRequest
        nextFinRequest?.run {
            // 这里需要取出list中的下一个finRequest，再对该finRequest调用真正的请求处理方法
            if (function == null) {
                // Without function, the same code and message cascade by recursion to every
                // waiting request until the list is empty.
                onRequestWithoutDuplicateFailure(code, message, nextFinRequest, null)
            } else {
                function.invoke(nextFinRequest)
            }
        }
    }
}
