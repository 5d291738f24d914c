/*
 * Notifies a host when an applet scope's authorization status changes. The handler class is looked
 * up by name in the active config, and each getInstance call creates a new instance.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

interface IScopeStatusChangeHandler {
    /**
     * 当授权状态发生改变时调用该接口
     * @param context
     * @param appId 小程序的appId
     * @param scope 标识scope应用场景的唯一标识
     * @param status 授权状态
     */
    fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status)

    companion object {
        private const val TAG = "IScopeStatusChangeHandler"

        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            // Inside the applet process the config comes from the current activity when it is a
            // FinAppHomeActivity. Elsewhere the client's global config is used, and either lookup
            // may give null.
            val className = if (FinAppClient.isFinAppProcess(context)) {
                val activity =
                    FinAppProcessClient.getAppletProcessActivity() as? FinAppHomeActivity
                activity?.host?.finAppConfig?.scopeStatusChangeHandlerClass
            } else {
                FinAppClient.finAppConfig?.scopeStatusChangeHandlerClass
            }
            // Reflection failures are logged under TAG and return null, so callers must cope with
            // having no handler.
            return try {
                Class.forName(className ?: "").newInstance() as IScopeStatusChangeHandler;
            } catch (e: Exception) {
                FLog.e(TAG, null, e)
                null
            }
        }
    }
}
