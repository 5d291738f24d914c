/*
 * Collects a flow of request-state responses for the payment method lookup and reacts to each
 * state as it arrives. A start shows the shared loading indicator when showLoading is set, a
 * success stores the returned type under the pay_method key, a failure logs the error and can
 * trigger an unauthorized logout, and completion hides the loader again. emit only forwards to
 * handleResponse, so the same handling can also be called directly with a single response.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.PayMethodBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import app.network.AuthGuard
import app.session.AppStorage
import kotlinx.coroutines.flow.FlowCollector

class PayMethodCollector(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val extraFlag: Boolean,
    private val logoutOnUnauthorized: Boolean,
) : FlowCollector<BaseResponse> {
    override suspend fun emit(value: BaseResponse) {
        handleResponse(value)
    }

    fun handleResponse(response: BaseResponse) {
        when (response) {
            is StartResponse -> {
                // 请求开始
                if (showLoading) {
                    APP.eventViewModel.showLoading(loadingMessage)
                }
            }

            is SuccessResponse -> {
                //请求成功
                val bean = response.data as PayMethodBean?
                val payMethod: String = bean?.type ?: ""
                AppStorage.saveString("pay_method", payMethod)
                LogUtils.d("支付方式获取 success", bean)
            }

            is EmptyResponse -> {
                // 请求成功但服务器未返回数据
            }

            is FailureResponse -> {
                //请求失败
                LogUtils.e("请求失败 = $response ")
                // This dismissal is keyed by the failure's info text instead of loadingMessage,
                // and when info is null nothing is dismissed in this branch.
                response.info?.let {
                    APP.eventViewModel.dismissLoading(it)
                }
                if (logoutOnUnauthorized) {
                    // A null response code is passed on as 1 to the unauthorized check.
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }
                val e = response.exception
                LogUtils.e("支付方式获取 failure", e.errorCode, e.errorMessage, e.cause)
            }

            is CompletionResponse -> {
                // 请求结束
                if (showLoading) {
                    // Mirrors the start branch with the same loadingMessage, so a loader shown at
                    // start is dismissed here whenever showLoading is true.
                    APP.eventViewModel.dismissLoading(loadingMessage)
                }
            }
        }
    }

}
