/*
 * Logs the string result that the applet process returns for a goShare call; errors and progress
 * from that call are ignored.
 */
package app.menu

import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.interfaces.FinCallback

class ShareCallback internal constructor() : FinCallback<Any?> {

    override fun onSuccess(result: Any?) {
        // The cast throws ClassCastException for a reply that is neither null nor a String.
        val string = result as String?
        logShareResult(string)
    }

    fun logShareResult(result: String?) {
        LogUtils.d("MainProcessCallHandler", "小程序进程返回的goShare结果:" + result)
    }

    override fun onError(errorCode: Int, errorMsg: String?) {

    }

    override fun onProgress(progress: Int, extraMsg: String?) {

    }
}
