/*
 * Turns the response states of the config request into UI and tracking effects. Start and
 * completion show and dismiss the loading indicator when showLoading is set. Success casts the
 * payload to ConfigBean, records an interface success event and hands the bean to
 * MainActivity.applyConfigFrom. Failure dismisses loading with the server info, may trigger the
 * authorization logout check, and sends the exception to the tracker and the log.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

class ConfigCallback(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val flagC: Boolean,
    private val checkAuth: Boolean,
    private val activity: MainActivity
) : FlowCollector<BaseResponse> {

    override suspend fun emit(response: BaseResponse) {
        when (response) {
            is StartResponse -> {
                if (showLoading)
                    APP.eventViewModel.showLoading(loadingMessage)
            }
            is SuccessResponse -> {
                // The cast throws ClassCastException if the success payload is not a ConfigBean,
                // and nothing in this branch catches it.
                val data = response.data as ConfigBean
                EventTracker.trackInterfaceSuccess("config")
                activity.applyConfigFrom(data)
            }
            is EmptyResponse -> {

            }
            is FailureResponse -> {
                LogUtils.e("请求失败 = ${response} ")
                response.info?.let { APP.eventViewModel.dismissLoading(it) }
                if (checkAuth) {
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }
                // The same exception goes to both the tracker and the error log, so one failure
                // shows up in both with its errorCode, errorMessage and cause.
                val requestException = response.exception
                EventTracker.trackInterfaceError("config", requestException)
                LogUtils.e("获取配置接口失败 failure", requestException.errorCode, requestException.errorMessage, requestException.cause)
            }
            is CompletionResponse -> {
                if (showLoading)
                    APP.eventViewModel.dismissLoading(loadingMessage)
            }
        }
    }

}
