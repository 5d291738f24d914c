package com.syvonix.lib.applet.modules.applet_scope.chain

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

class ScopeRequestChainResult(val allow: Boolean)

interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}

/** What a scope request's steps share: the applet, its screen, its scopes' manager and the request. */
class ScopeRequestChainParam(
    val activity: FragmentActivity,
    val appInfo: FinAppInfo,
    val config: FinAppConfig,
    val manager: AppletScopeManager,
    val request: ScopeRequest
) {
    var chainCallback: IScopeRequestChainCallback? = null
}

/** One step of a scope request: it answers the request ([ScopeRequestChainProcessor.finish]) or passes it on. */
interface IScopeRequestChainNode {
    fun process(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor)
}

/** Runs a scope request's steps in the order they were added; the first that answers ends it. */
class ScopeRequestChainProcessor {
    private val nodes = mutableListOf<IScopeRequestChainNode>()
    private var index = 0

    fun addNode(node: IScopeRequestChainNode) = nodes.add(node)

    fun start(param: ScopeRequestChainParam) {
        index = 0
        proceed(param)
    }

    fun proceed(param: ScopeRequestChainParam) {
        val node = nodes.getOrNull(index++)
        if (node == null) finish(param, true) else node.process(param, this)
    }

    fun finish(param: ScopeRequestChainParam, allow: Boolean) {
        param.chainCallback?.onRequestDone(ScopeRequestChainResult(allow))
    }
}
