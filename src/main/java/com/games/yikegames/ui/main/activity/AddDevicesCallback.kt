/*
 * Collects the response states of an add-devices request. StartResponse may show the shared
 * loading indicator, and SuccessResponse marks the promoter as ended in AppStorage.
 * FailureResponse logs, dismisses loading with the server's info text and may run the
 * authorization check. CompletionResponse dismisses the loading shown at the start.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import app.session.AppStorage
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

/**
 * The start and completion branches both read showLoading and loadingMessage, so the indicator
 * shown under one message is dismissed under that same message.
 */
class AddDevicesCallback(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val flagC: Boolean,
    private val checkAuth: Boolean
) : FlowCollector<BaseResponse> {

    override suspend fun emit(response: BaseResponse) {
        when (response) {
            is StartResponse -> {
                if (showLoading)
                    APP.eventViewModel.showLoading(loadingMessage)
            }
            is SuccessResponse -> {
                val data = response.data
                LogUtils.d("add devices success")
                AppStorage.markPromoterEnded()
            }
            is EmptyResponse -> {

            }
            is FailureResponse -> {
                LogUtils.e("请求失败 = ${response} ")
                response.info?.let { APP.eventViewModel.dismissLoading(it) }
                if (checkAuth) {
                    // A null code falls back to 1 before the authorization check.
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }
                LogUtils.d("add devices failure")

            }
            is CompletionResponse -> {
                if (showLoading)
                    APP.eventViewModel.dismissLoading(loadingMessage)
            }
        }
    }

}
