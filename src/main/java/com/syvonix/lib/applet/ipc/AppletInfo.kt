package com.syvonix.lib.applet.ipc

import android.os.Parcel
import android.os.Parcelable

/** A running applet as both processes name it: its ids, its store and framework, and its screen. */
class AppletInfo(
    val appId: String,
    val codeId: String?,
    val appType: String?,
    val finStoreName: String?,
    val frameworkVersion: String?,
    val activityName: String?
) : Parcelable {

    /** How the applet was entered (the start's scene), as its events report it. */
    var from: Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(appId)
        dest.writeString(codeId)
        dest.writeString(appType)
        dest.writeString(finStoreName)
        dest.writeString(frameworkVersion)
        dest.writeString(activityName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AppletInfo> {
        override fun createFromParcel(p: Parcel) =
            AppletInfo(p.readString().orEmpty(), p.readString(), p.readString(), p.readString(), p.readString(), p.readString())

        override fun newArray(size: Int): Array<AppletInfo?> = arrayOfNulls(size)
    }
}

/** The applets started from this process and not yet finished, newest last. */
object AppletInfoCache {
    private val applets = java.util.concurrent.CopyOnWriteArrayList<AppletInfo>()

    fun put(info: AppletInfo) {
        applets.removeAll { it.appId == info.appId }
        applets.add(info)
    }

    fun remove(appId: String) {
        applets.removeAll { it.appId == appId }
    }

    fun findByAppId(appId: String): AppletInfo? = applets.lastOrNull { it.appId == appId }

    fun findByCodeId(codeId: String): AppletInfo? = applets.lastOrNull { it.codeId == codeId }

    fun last(): AppletInfo? = applets.lastOrNull()
}

/** An answer from the other process. */
interface AppletIpcCallback {
    fun onSuccess(result: String?)
    fun onFailure(code: Int, message: String?) {}

    /** An answer across the processes (an IPC callback), which the user may also call off. */
    abstract class ResultCallback : IpcResult.Stub() {
        open fun onCancel() {}
    }
}

/** A call to the host app's process, queued while its service is not bound yet. */
class PendingApiCall(val functionName: String, val action: IFinAppAidlServer.() -> Any?)
