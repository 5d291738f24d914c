/*
 * Sends log lines to Android's logcat through android.util.Log as the IFLog implementation, with
 * one method per level. Each level method drops null or empty content before calling Log.
 * Initialisation always reports success, and config updates do nothing, so the context and
 * FLogConfig passed in have no effect here.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.util.Log

internal class FLogImpl : IFLog {
    override fun v(tag: String?, content: String?) {
        // An empty message is skipped instead of logged as a blank line, while a null tag is
        // passed through to Log unchanged.
        if (content.isNullOrEmpty())
            return
        Log.v(tag, content)
    }

    override fun d(tag: String?, content: String?) {
        if (content.isNullOrEmpty())
            return
        Log.d(tag, content)
    }

    override fun i(tag: String?, content: String?) {

        if (content.isNullOrEmpty())
            return
        Log.i(tag, content)
    }

    override fun w(tag: String?, content: String?) {
        if (content.isNullOrEmpty())
            return
        Log.w(tag, content)
    }

    override fun e(tag: String?, content: String?) {
        if (content.isNullOrEmpty())
            return
        Log.e(tag, content)
    }

    override fun init(appContext: Context?, fLogConfig: FLogConfig?): Boolean {
        // Success is returned without reading appContext or fLogConfig.
        return true
    }

    override fun updateConfig(appContext: Context?, fLogConfig: FLogConfig?) {
    }


}
