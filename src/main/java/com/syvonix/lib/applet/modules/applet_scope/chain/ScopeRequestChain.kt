package com.syvonix.lib.applet.modules.applet_scope.chain

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** The outcome of a scope request: whether the applet may use what it asked for. */
class ScopeRequestChainResult(val allow: Boolean)

interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}

/** What a scope request carries through its steps; [scopes] are those still to be answered. */
class ScopeRequestChainParam(
    val activity: FragmentActivity,
    val appInfo: FinAppInfo,
    val config: FinAppConfig,
    val manager: AppletScopeManager,
    val request: ScopeRequest
) {
    var chainCallback: IScopeRequestChainCallback? = null

    var scopes: List<AppletScopeBean> = request.requestScopeList.toList()

    /** Scopes the user is asked for each time, whatever is stored. */
    var alwaysRequestScopes: List<String> = emptyList()

    fun done(allow: Boolean) {
        chainCallback?.onRequestDone(ScopeRequestChainResult(allow))
    }
}

/** One step of a scope request: it ends the request (param.done) or hands it on ([next]). */
interface IScopeRequestChainNode {
    fun process(param: ScopeRequestChainParam, next: () -> Unit)
}

/** Runs a scope request's steps in the order they were added; after the last the request is allowed. */
class ScopeRequestChainProcessor {
    private val nodes = mutableListOf<IScopeRequestChainNode>()

    fun addNode(node: IScopeRequestChainNode) {
        nodes.add(node)
    }

    fun start(param: ScopeRequestChainParam) = proceed(param, 0)

    private fun proceed(param: ScopeRequestChainParam, index: Int) {
        val node = nodes.getOrNull(index) ?: return param.done(true)
        node.process(param) { proceed(param, index + 1) }
    }
}
