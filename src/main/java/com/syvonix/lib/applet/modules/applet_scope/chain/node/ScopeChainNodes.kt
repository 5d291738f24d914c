package com.syvonix.lib.applet.modules.applet_scope.chain.node

import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor

/** The store's privacy rules for the requested scopes: those asked each time, and those asked once. */
class PrivacyRequestScopeStatus(val requestOnce: List<String>, val always: List<String>)

/** Scopes the store's privacy settings ask for each time lose their stored answer, so the user is asked again. */
class ScopeAuthStrategyChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor) {
        val status = param.manager.getPrivacyRequestScopeStatus(param.request, null)
        param.request.requestScopeList.filter { it.scope in status.always }.forEach { param.manager.deleteAppletScope(it) }
        chain.proceed(param)
    }
}

/** Unknown scopes are dropped; a request left with none is refused. */
class ScopeFilterChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor) {
        param.request.requestScopeList.retainAll { AppletScopeBean.getBean(it.scope) != null }
        if (param.request.requestScopeList.isEmpty()) chain.finish(param, false) else chain.proceed(param)
    }
}

/** Scopes the user already answered aren't asked again: one refused refuses the request, all allowed allows it. */
class ScopeCheckAutoAuthorizeChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor) {
        val stored = param.manager.getAppletScopeList(false)
        val answered = param.request.requestScopeList.mapNotNull { r -> stored.firstOrNull { it.scope == r.scope } }
        if (answered.any { it.isDisallow }) return chain.finish(param, false)
        param.request.requestScopeList.removeAll { r -> answered.any { it.scope == r.scope } }
        if (param.request.requestScopeList.isEmpty()) chain.finish(param, true) else chain.proceed(param)
    }
}

/** The user is asked (after the host app's own check when [enablePreRequest]); the answer is kept for each scope. */
class ScopeRequestChainNode : IScopeRequestChainNode {
    var enablePreRequest = true

    override fun process(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor) {
        val scopes = param.request.requestScopeList
        val ask = {
            AlertDialog.Builder(param.activity)
                .setTitle(param.appInfo.appTitle)
                .setMessage(scopes.joinToString("\n") { it.getScopeName(param.activity) })
                .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(param, chain, true) }
                .setNegativeButton(R.string.fin_applet_scope_disallow) { _, _ -> answer(param, chain, false) }
                .setCancelable(false)
                .show()
            Unit
        }
        if (!enablePreRequest) return ask()
        param.manager.preRequestAuth(scopes.map { it.scope }.toTypedArray()) { preAllow ->
            if (preAllow) ask() else chain.finish(param, false)
        }
    }

    private fun answer(param: ScopeRequestChainParam, chain: ScopeRequestChainProcessor, allow: Boolean) {
        val scopes = param.request.requestScopeList
        scopes.forEach {
            param.manager.updateAppletScope(AppletScopeBean(it.scope, if (allow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW))
        }
        param.manager.authResultCallback(allow, *scopes.map { it.scope }.toTypedArray())
        chain.finish(param, allow)
    }
}
