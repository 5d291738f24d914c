/*
 * Logs the string result that the applet process returns for a goAddDesktop call; onError and
 * onProgress do nothing.
 */
package app.menu

import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.interfaces.FinCallback

class AddDesktopCallback internal constructor() : FinCallback<Any?> {

    override fun onSuccess(result: Any?) {
        // The cast fails with ClassCastException if the applet process returns a non-null value
        // that is not a String.
        logAddDesktopResult(result as String?)
    }

    fun logAddDesktopResult(result: String?) {
        LogUtils.d("MainProcessCallHandler", "小程序进程返回goFeedback的结果:" + result)
    }

    override fun onError(errorCode: Int, errorMsg: String?) {

    }

    override fun onProgress(progress: Int, extraMsg: String?) {

    }
}
