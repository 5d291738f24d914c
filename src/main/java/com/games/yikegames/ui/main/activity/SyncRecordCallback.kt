/*
 * Collects the response states of a request that syncs local records to the server. Success only
 * logs the returned data, and an empty response does nothing. Failure dismisses loading with the
 * server info and, when checkAuth is set, passes the code to the authorization logout check.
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
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

class SyncRecordCallback(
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
                LogUtils.d("同步本地记录成功：${response.data}")
            }
            is EmptyResponse -> {

            }
            is FailureResponse -> {
                LogUtils.e("请求失败 = ${response} ")
                response.info?.let { APP.eventViewModel.dismissLoading(it) }
                if (checkAuth) {
                    // A null code is replaced by 1 before the check.
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }

            }
            is CompletionResponse -> {
                // Dismisses under the same message used at start, pairing with the StartResponse
                // branch; nothing is dismissed when showLoading is false.
                if (showLoading)
                    APP.eventViewModel.dismissLoading(loadingMessage)
            }
        }
    }

}
