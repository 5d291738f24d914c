package com.syvonix.lib.applet.main.loader

import android.app.Activity
import com.syvonix.lib.applet.main.checkupdate.FinAppletCryptDownloadState
import com.syvonix.lib.applet.main.checkupdate.NormalDownloadState
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.start.FinAppletColdStartState

/** Where an applet's load starts, by how it was started. */
interface IFinAppletLoadEntry {
    fun loadReleaseApplet()
    fun loadReviewApplet()
    fun loadTrialApplet()
    fun loadDevelopmentApplet()
    fun loadTemporaryApplet()
    fun loadRemoteDebugApplet()
    fun loadLocalApplet()
    fun loadLocalAssetsApplet()
    fun loadLocalInterfaceApplet()
}

/**
 * Starts an applet's load in its state manager: store builds named by id (release, review, local
 * interface) download through NormalDownloadState, builds named by code (trial, development,
 * temporary, remote debug) through the encrypted-info state, and local applets launch from their
 * own files.
 */
class FinAppletLoadEntry(
    private val activity: Activity,
    private val host: Host,
    private val eventCallback: IFinAppletEventCallback
) : IFinAppletLoadEntry {

    private fun coldStart() {
        eventCallback.onEvent("start", false, null)
        host.stateManager.moveTo(FinAppletColdStartState(host))
    }

    private fun download() {
        coldStart()
        host.stateManager.moveTo(NormalDownloadState(host, host.appContext))
    }

    private fun byCode() {
        coldStart()
        host.stateManager.moveTo(FinAppletCryptDownloadState(host, host.appContext))
    }

    private fun local() {
        coldStart()
        host.onAppletReady(host.finAppInfo.toFinApplet())
    }

    override fun loadReleaseApplet() = download()
    override fun loadReviewApplet() = download()
    override fun loadLocalInterfaceApplet() = download()
    override fun loadTrialApplet() = byCode()
    override fun loadDevelopmentApplet() = byCode()
    override fun loadTemporaryApplet() = byCode()
    override fun loadRemoteDebugApplet() = byCode()
    override fun loadLocalApplet() = local()
    override fun loadLocalAssetsApplet() = local()
}
