/*
 * Keeps each applet's granted and denied scopes as a JSON list of AppletScopeBean in
 * SharedPreferences named from the appId and user id. It broadcasts every change under an action
 * ending in that appId, so receivers registered through registerScopeChange pass it on to their
 * listener. The constructor moves a list stored under the older preference name to the current
 * one. Scope requests run through a newly built chain of nodes. Optional host handlers are asked
 * before authorizations (preRequestAuth) and told the outcomes afterwards (authResultCallback).
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.applet_scope.chain.node.PrivacyRequestScopeStatus
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeAuthStrategyChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeFilterChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeRequestChainNode
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler
import com.syvonix.lib.applet.utils.MainHandler
import com.google.gson.reflect.TypeToken

/**
 * Each instance serves one appId, and every read or write of stored scopes goes through
 * getPreferenceName with this context.
 */
class AppletScopeManager(private val context: Context, val appId: String) {
    companion object {
        private const val TAG = "AppletScopeManager"
        private const val KEY_APPLET_SCOPE = "applet_scope"
        private const val ACTION_APPLET_SCOPE_CHANGE = "ACTION_APPLET_SCOPE_CHANGE"
    }

    /**
     * The same lazily created instance is both registered and unregistered, which
     * unregisterReceiver requires.
     */
    private val receiver by lazy { AppletScopeReceiver(this) }

    /**
     * Both handlers are read from the client config on first use only and are null when the config
     * or handler is absent; later config changes are not seen by this instance.
     */
    private val iAuthRequestHandler: IAuthRequestHandler? by lazy { FinAppClient.finAppConfig?.authRequestHandler }
    private val iAuthResultHandler: IAuthResultHandler? by lazy { FinAppClient.finAppConfig?.authResultHandler }

    /**
     * Set by registerScopeChange and cleared by unregisterScopeChange; a non-null value is how
     * unregisterScopeChange knows the receiver is registered.
     */
    internal var scopeListener: AppletScopeListener? = null

    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    /**
     * The old key is removed even when its value is empty, so the move happens at most once; a
     * non-empty old value overwrites whatever the new file held under the same key.
     */
    init {
        // Move scopes stored under the old preference name to the new one
        val sharedPreferenceOld =
            context.getSharedPreferences(getPreferenceNameOld(), Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
        if (sharedPreferenceOld.contains(KEY_APPLET_SCOPE)) {
            val scopeListOld = sharedPreferenceOld.getString(KEY_APPLET_SCOPE, null)
            if (isNotEmpty(scopeListOld)) {
                context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putString(KEY_APPLET_SCOPE, scopeListOld)
                    .apply()
            }
            sharedPreferenceOld.edit().remove(KEY_APPLET_SCOPE).apply()
        }
    }

    /**
     * Inside the applet process the user id comes from FinAppEnv, elsewhere from FinAppClient;
     * without a user id the name is just appId, e.g. appId "a1" with user "u9" gives "a1u9".
     */
    private fun getPreferenceNameOld(): String {
        val userId = if (FinAppEnv.isAppletProcess()) FinAppEnv.finAppConfig.userId else
            FinAppClient.finAppConfig?.userId
        return String.format("%s", appId + (userId ?: ""))
    }

    /**
     * With no request handler the call is pre-allowed at once; otherwise the handler is asked once
     * per entry, and the callback gets the AND of all answers.
     */
    fun preRequestAuth(requestAuths: Array<String>, callback: ((preAllow: Boolean) -> Unit)) {
        val authRequestHandler = iAuthRequestHandler
        if (authRequestHandler == null) {
            callback.invoke(true)
        } else {
            val appInfo = FinAppEnv.finContext?.finAppInfo
            val appId = appInfo?.appId
            // Refuses when there is no current applet context or it belongs to another appId, so
            // the handler only sees requests for this manager's applet.
            if (appInfo == null || appId != this.appId) {
                FLog.i(TAG, "appInfo is null or appId not match")
                callback.invoke(false)
                return
            }
            var requestedAuthCount = 0
            var globalPreAllow = true
            val authRequestCallback = object : IAuthRequestHandler.IAuthRequestCallback {
                override fun allowAuthRequest(preAllow: Boolean) {
                    // Counting and combining on the main thread keeps both variables consistent
                    // when answers come from other threads; the callback fires when the count
                    // reaches the array size, e.g. answers true, false, true for three entries
                    // give false.
                    MainHandler.get().post {
                        requestedAuthCount++
                        globalPreAllow = globalPreAllow && preAllow
                        if (requestedAuthCount == requestAuths.size) {
                            callback.invoke(globalPreAllow)
                        }
                    }
                }
            }
            requestAuths.forEach {
                authRequestHandler.onAuthRequest(context, appInfo, AuthEnum.getAuthEnumFromValue(it), authRequestCallback)
            }
        }
    }

    /**
     * Passes one outcome to the host's result handler if one is configured; returns quietly when
     * there is no applet context or the appId differs.
     */
    fun authResultCallback(requestAuth: String, result: Boolean) {
        val appInfo = FinAppEnv.finContext?.finAppInfo ?: return
        if (appInfo.appId != this.appId) {
            FLog.i(TAG, "appInfo is null or appId not match")
            return
        }
        val authResultHandler = iAuthResultHandler
        val authEnum = AuthEnum.getAuthEnumFromValue(requestAuth)
        authResultHandler?.onAuthResult(context, appInfo, authEnum, result)
    }

    /**
     * Reports the same result for each name; empty varargs do nothing.
     */
    fun authResultCallback(result: Boolean, vararg requestAuths: String) {
        if (requestAuths.isEmpty()) {
            return
        }
        requestAuths.forEach {
            authResultCallback(it, result)
        }
    }

    /**
     * Reads the stored list uncombined so both location entries stay separate, drops the first
     * entry with the same scope string and appends the new bean; the order on disk does not matter
     * because reads sort again.
     */
    fun updateAppletScope(newBean: AppletScopeBean) {
        val scopeList = getAppletScopeList(false).toMutableList()
        val old = scopeList.firstOrNull { item ->
            item.scope == newBean.scope
        }
        if (old != null) {
            scopeList.remove(old)
        }
        scopeList.add(newBean)
        context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .edit()
            .putString(KEY_APPLET_SCOPE, gSon.toJson(scopeList))
            .apply()
        // The action matches the filter in registerScopeChange, so receivers registered for this
        // appId get the new bean.
        val intent = Intent("${ACTION_APPLET_SCOPE_CHANGE}$appId")
        intent.putExtra("scope", newBean)
        context.sendBroadcast(intent, broadcastPermission(context))
    }

    /**
     * The broadcast carries the stored entry that was removed, not the argument.
     */
    fun deleteAppletScope(scopeBean: AppletScopeBean) {
        val scopeList = getAppletScopeList(false).toMutableList()
        val old = scopeList.firstOrNull { item ->
            item.scope == scopeBean.scope
        }
        if (old != null) {
            scopeList.remove(old)
        }
        context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .edit()
            .putString(KEY_APPLET_SCOPE, gSon.toJson(scopeList))
            .apply()
        val intent = Intent("${ACTION_APPLET_SCOPE_CHANGE}$appId")
        intent.putExtra("scope", old)
        context.sendBroadcast(intent, broadcastPermission(context))
    }

    /**
     * Returns the stored list sorted by getScopeName; missing or empty JSON, or any parse failure,
     * gives an empty list.
     */
    fun getAppletScopeList(combineLocation: Boolean): List<AppletScopeBean> {
        val json = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            .getString(KEY_APPLET_SCOPE, "")
        if (json.isNullOrEmpty()) {
            return emptyList()
        }
        try {
            val type = object : TypeToken<List<AppletScopeBean>>() {}.type
            val list = gSon.fromJson<List<AppletScopeBean>>(json, type)
            var scopeList = list.sortedBy { it.getScopeName(context) }.toMutableList()
            // When asked, the foreground and background location entries are replaced by one
            // "scope.userLocationBackground" bean whose status comes from
            // combineLocationScopeStatus of both.
            if (combineLocation) {
                // Foreground and background location are shown as one combined scope
                var scope1: AppletScopeBean? = null
                var scope2: AppletScopeBean? = null
                var index = 0
                for (item in scopeList) {
                    if (item.isLocationScope()) {
                        scope1 = item
                    } else if (item.isLocationBackgroundScope()) {
                        scope2 = item
                    }
                }
                if (scope1 == null && scope2 == null) {
                    return scopeList
                }
                // The combined bean takes the removed entry's position; with both present it is
                // the background entry's index after the foreground one is gone, e.g. [A, loc, B,
                // locBg] becomes [A, B, locBg], index 2, then [A, B, combined].
                if (scope1 != null) {
                    index = scopeList.indexOf(scope1)
                    scopeList.remove(scope1)
                }
                if (scope2 != null) {
                    index = scopeList.indexOf(scope2)
                    scopeList.remove(scope2)
                }
                // If getBean returns null, the resulting NullPointerException is caught below and
                // the method returns an empty list.
                val scope = AppletScopeBean.getBean("scope.userLocationBackground")!!
                scope.setStatus(AppletScopeBean.combineLocationScopeStatus(scope1, scope2))
                scopeList.add(index, scope)
            }
            return scopeList
        } catch (t: Exception) {
            t.printStackTrace()
        }
        return emptyList()
    }

    /**
     * All reads and writes use this name; the name without the suffix is only read and cleared
     * during the move in init.
     */
    private fun getPreferenceName(): String {
        return getPreferenceNameOld() + "_scope"
    }

    /**
     * Checks the combined list, so location is matched only under the combined bean's scope; a
     * scope that is not stored counts as not allowed.
     */
    fun isAllowed(bean: AppletScopeBean): Boolean {
        val list = getAppletScopeList(true)
        return list.firstOrNull { it.scope == bean.scope }?.isAllow() ?: false
    }

    /**
     * The filter and permission match those used when sending in updateAppletScope and
     * deleteAppletScope.
     */
    fun registerScopeChange(listener: AppletScopeListener) {
        val filter = IntentFilter("${ACTION_APPLET_SCOPE_CHANGE}$appId")
        context.registerReceiverCompat(receiver, filter, broadcastPermission(context), null)
        scopeListener = listener
    }

    /**
     * Skips unregistering when no listener is set, so calling this without registering first, or
     * twice, does not reach unregisterReceiver.
     */
    fun unregisterScopeChange() {
        if (scopeListener != null) {
            context.unregisterReceiver(receiver)
            scopeListener = null
        }
    }

    /**
     * Returns the known bean for the scope string, or null when getBean has none.
     */
    fun isScopeValid(scope: String): AppletScopeBean? {
        return AppletScopeBean.getBean(scope)
    }

    fun requestScope(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        scopeRequest: ScopeRequest,
        requestCallback: ((allow: Boolean) -> Unit),
    ) {
        // Public requests always enable the pre-request step of the last chain node.
        requestScope(activity, finAppInfo, finAppConfig, scopeRequest, true, requestCallback)
    }

    fun requestScope(
        host: Host,
        scopeRequest: ScopeRequest,
        requestCallback: ((allow: Boolean) -> Unit),
    ) {
        requestScope(host.activity, host.finAppInfo, host.finAppConfig, scopeRequest, requestCallback)
    }

    /**
     * Turns the chain result into the plain boolean callback by passing on result.allow only.
     */
    private fun requestScope(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        scopeRequest: ScopeRequest,
        enablePreRequest: Boolean,
        requestCallback: ((allow: Boolean) -> Unit),
    ) {
        requestScope(
            activity,
            finAppInfo,
            finAppConfig,
            scopeRequest,
            enablePreRequest,
            object : IScopeRequestChainCallback {
                override fun onRequestDone(result: ScopeRequestChainResult) {
                    requestCallback.invoke(result.allow)
                }
            }
        )
    }

    private fun requestScope(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        scopeRequest: ScopeRequest,
        enablePreRequest: Boolean,
        callback: IScopeRequestChainCallback,
    ) {
        // A new processor and parameter object are built per request, and the parameter carries
        // this manager and the callback for the nodes to use.
        val requestChainProcessor = ScopeRequestChainProcessor()
        val requestChainParam = ScopeRequestChainParam(
            activity, finAppInfo, finAppConfig, this, scopeRequest
        ).apply { chainCallback = callback }

        // Nodes are added in this order: auth strategy, filter, auto-authorize check, then the
        // request node, which alone receives enablePreRequest.
        requestChainProcessor.addNode(ScopeAuthStrategyChainNode())
        requestChainProcessor.addNode(ScopeFilterChainNode())
        requestChainProcessor.addNode(ScopeCheckAutoAuthorizeChainNode())
        requestChainProcessor.addNode(ScopeRequestChainNode().apply { this.enablePreRequest = enablePreRequest })

        requestChainProcessor.start(requestChainParam)
    }

    /**
     * Sorts the requested scopes, each mapped through scopeToPermissionId, by the permission ids
     * the privacy setting marks as always-request or request-once; one scope can land in both
     * lists, and a null setting leaves both empty.
     */
    fun getPrivacyRequestScopeStatus(
        scopeRequest: ScopeRequest,
        privacySetting: PrivacySetting?
    ): PrivacyRequestScopeStatus {
        val alwaysRequestPermissionIdList = mutableListOf<String>()
        val requestOncePermissionIdList = mutableListOf<String>()
        privacySetting?.privacyPermission?.forEach {
            if (it.alwaysRequest()) {
                alwaysRequestPermissionIdList.add(it.permissionId)
            }
            if (it.requestOnce()) {
                requestOncePermissionIdList.add(it.permissionId)
            }
        }
        val alwaysRequestScopeList = mutableListOf<String>()
        val requestOnceScopeList = mutableListOf<String>()
        scopeRequest.requestScopeList.forEach {
            if (alwaysRequestPermissionIdList.contains(AppletScopeBean.scopeToPermissionId(it.scope))) {
                alwaysRequestScopeList.add(it.scope)
            }
            if (requestOncePermissionIdList.contains(AppletScopeBean.scopeToPermissionId(it.scope))) {
                requestOnceScopeList.add(it.scope)
            }
        }
        FLog.d(TAG, "alwaysRequestScopes: $alwaysRequestPermissionIdList")
        FLog.d(TAG, "requestOnceScopes: $requestOncePermissionIdList")
        // The constructor takes the request-once list first and the always-request list second.
        return PrivacyRequestScopeStatus(requestOnceScopeList, alwaysRequestScopeList)
    }
}
