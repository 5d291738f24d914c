/*
 * Collects the response states of a login request. On success it stores the returned avatar and
 * nickname in AppStorage and posts each on its own LiveEventBus key, so observers of those keys
 * can refresh. An empty response is only logged, and failure dismisses loading with the server
 * info and may run the authorization logout check. Start and completion show and dismiss loading
 * under loadingMessage when showLoading is set.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.LoginBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.jeremyliao.liveeventbus.LiveEventBus
import app.session.AppStorage
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

class LoginCallback(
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
                // The cast throws if the payload is not a LoginBean.
                val data = response.data as LoginBean
                // Storage is written before the events are posted, so an observer that reads
                // AppStorage when an event arrives sees the new values.
                AppStorage.saveUserAvatar(data.avatar)
                AppStorage.saveUsername(data.nickname)
                LiveEventBus.get<String>("event_game_avatar").post(data.avatar)
                LiveEventBus.get<String>("event_game_name").post(data.nickname)
            }
            is EmptyResponse -> {
                LogUtils.e("为空")
            }
            is FailureResponse -> {
                LogUtils.e("请求失败 = ${response} ")
                response.info?.let { APP.eventViewModel.dismissLoading(it) }
                if (checkAuth) {
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }
            }
            is CompletionResponse -> {
                if (showLoading)
                    APP.eventViewModel.dismissLoading(loadingMessage)
            }
        }
    }

}
