/*
 * Applies each lifecycle event of a recommendation request flow to the given BaseMiniActivity. A
 * StartResponse shows the shared loading indicator and a CompletionResponse dismisses it, both
 * only when isShowLoading is set. On success, the recommended list goes to the activity's hotGames
 * and is also saved through AppStorage. A failure logs the response and its exception, may dismiss
 * loading with the failure info and may run the unauthorized-logout check.
 */
package com.games.yikegames.base

import app.network.AuthGuard
import app.session.AppStorage
import kotlinx.coroutines.flow.FlowCollector
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse

class RecommendResponseCollector(
    private val isShowLoading: Boolean,
    private val message: String,
    private val isShowErrorToast: Boolean,
    private val isJudgeLogin: Boolean,
    private val activity: BaseMiniActivity<*>,
) : FlowCollector<BaseResponse> {
    override suspend fun emit(value: BaseResponse) {
        when (value) {
            //开始请求
            is StartResponse -> {
                if (isShowLoading) {
                    APP.eventViewModel.showLoading(message)
                }
            }
            is SuccessResponse -> {
                //请求成功
                val bean = value.data as RecommBean
                LogUtils.d("弹窗推荐获取成功！")
                val list = bean.list
                // A null list keeps the previous hotGames and saved recommendations; an empty list
                // still replaces both.
                if (list != null) {
                    activity.hotGames = list
                    // Saving the list through AppStorage keeps the recommendations available
                    // beyond this activity instance.
                    AppStorage.saveGamePlayRecom(list)
                }
            }
            is EmptyResponse -> {
                //请求成功但是空
            }
            is FailureResponse -> {
                //请求失败
                LogUtils.e("请求失败 = ${value} ")
                // Dismissal uses the failure's info text rather than message, and it is skipped
                // when info is null.
                value.info?.let {
                    APP.eventViewModel.dismissLoading(it)
                }
                if (isJudgeLogin) {
                    // A missing code is replaced with 1 before the unauthorized check.
                    AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                }
                val exception = value.exception
                // The exception's error message and cause are logged together with the tag for a
                // failed recommendation fetch.
                LogUtils.e("弹窗推荐获取失败！", exception.errorMessage, exception.cause)
            }
            is CompletionResponse -> {
                //请求结束
                if (isShowLoading) {
                    // Uses the same message that was shown at start.
                    APP.eventViewModel.dismissLoading(message)
                }
            }
        }
    }


}
