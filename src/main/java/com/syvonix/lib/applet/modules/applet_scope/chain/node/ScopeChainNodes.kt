package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam

/** Which requested scopes the store's privacy settings want asked once, and which each time. */
class PrivacyRequestScopeStatus(val requestOnce: List<String>, val always: List<String>)

/** The privacy settings' strategy: scopes they mark as always asked are asked whatever is stored. */
class ScopeAuthStrategyChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, next: () -> Unit) {
        param.alwaysRequestScopes = param.manager.getPrivacyRequestScopeStatus(param.request, null).always
        next()
    }
}

/** Scopes the runtime doesn't know are dropped; a request left with none is refused. */
class ScopeFilterChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, next: () -> Unit) {
        param.scopes = param.scopes.filter { param.manager.isScopeValid(it.scope) != null }
        if (param.scopes.isEmpty()) param.done(false) else next()
    }
}

/**
 * The user's stored answers: unless the request (or the privacy settings) asks each time, a scope
 * once denied refuses the request, and the scopes once allowed aren't asked again.
 */
class ScopeCheckAutoAuthorizeChainNode : IScopeRequestChainNode {
    override fun process(param: ScopeRequestChainParam, next: () -> Unit) {
        if (param.request.alwaysRequest) return next()
        val stored = param.manager.getAppletScopeList(true)
        fun storedOf(bean: AppletScopeBean) = stored.firstOrNull { it.scope == bean.scope }
        val asked = param.scopes.filter { it.scope in param.alwaysRequestScopes || storedOf(it) == null || storedOf(it)!!.status == AppletScopeBean.Status.UNSET }
        if (param.scopes.any { it !in asked && storedOf(it)!!.isDisallow() }) return param.done(false)
        param.scopes = asked
        if (asked.isEmpty()) param.done(true) else next()
    }
}

/**
 * Asks the user: the host app may refuse first (with [enablePreRequest]), then the scope dialog
 * shows; the answer is stored for each scope.
 */
class ScopeRequestChainNode : IScopeRequestChainNode {
    var enablePreRequest = false

    override fun process(param: ScopeRequestChainParam, next: () -> Unit) {
        val scopes = param.scopes.map { it.scope }.toTypedArray()
        if (enablePreRequest) {
            param.manager.preRequestAuth(scopes) { preAllow -> if (preAllow) ask(param, next) else param.done(false) }
        } else {
            ask(param, next)
        }
    }

    private fun ask(param: ScopeRequestChainParam, next: () -> Unit) {
        val activity = param.activity
        val names = param.scopes.joinToString { it.getScopeName(activity) }
        fun answer(allow: Boolean) {
            param.scopes.forEach { bean ->
                param.manager.updateAppletScope(AppletScopeBean(bean.scope).apply {
                    status = if (allow) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                })
            }
            if (allow) next() else param.done(false)
        }
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.fin_applet_scope_request_message, param.appInfo.appTitle, names))
            .setCancelable(false)
            .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(true) }
            .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> answer(false) }
            .show()
    }
}
