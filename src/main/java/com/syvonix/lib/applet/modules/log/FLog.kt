package com.syvonix.lib.applet.modules.log

import android.content.Context

/** The runtime's log: every level goes to the IFLog in use (android.util.Log by default). */
object FLog {

    @Volatile
    private var impl: IFLog = FLogImpl()

    /** Whether the runtime logs (handed on to the player service). */
    @JvmStatic
    var isEnableLog = true

    /** The lowest level logged (xlog's XLogLevel; lower is more verbose). */
    @JvmStatic
    var logLevel = com.syvonix.xlog.XLogLevel.LEVEL_INFO

    @JvmStatic
    fun v(tag: String?, content: String?) = impl.v(tag, content)

    @JvmStatic
    fun d(tag: String?, content: String?) = impl.d(tag, content)

    @JvmStatic
    fun i(tag: String?, content: String?) = impl.i(tag, content)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, content: String?, t: Throwable? = null) =
        impl.w(tag, if (t == null) content else "$content\n${android.util.Log.getStackTraceString(t)}")

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, content: String?, t: Throwable? = null) =
        impl.e(tag, if (t == null) content else "$content\n${android.util.Log.getStackTraceString(t)}")
}

/** A log the runtime writes to. */
interface IFLog {
    fun v(tag: String?, content: String?)
    fun d(tag: String?, content: String?)
    fun i(tag: String?, content: String?)
    fun w(tag: String?, content: String?)
    fun e(tag: String?, content: String?)
    fun init(appContext: Context?, fLogConfig: FLogConfig?): Boolean
    fun updateConfig(appContext: Context?, fLogConfig: FLogConfig?)
}

/** Set-up of a log that writes files (none does in this build). */
class FLogConfig
