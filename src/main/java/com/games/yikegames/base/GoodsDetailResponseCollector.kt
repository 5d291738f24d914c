/*
 * Applies each lifecycle event of a game-detail request flow to the given BaseMiniActivity. A
 * StartResponse shows the shared loading indicator and a CompletionResponse dismisses it, both
 * only when isShowLoading is set. On success, the first item of the returned list becomes the
 * activity's game and the load is marked successful. A failure logs the response, may dismiss
 * loading with its info text and may run the unauthorized-logout check.
 */
package com.games.yikegames.base

import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse

class GoodsDetailResponseCollector(
    private val isShowLoading: Boolean,
    private val message: String,
    private val isShowErrorToast: Boolean,
    private val isJudgeLogin: Boolean,
    private val activity: BaseMiniActivity<*>,
    private val isLand: Boolean,
) : FlowCollector<BaseResponse> {


    override suspend fun emit(value: BaseResponse) {
        when (value) {
            is StartResponse -> {
                //开始请求
                if (isShowLoading) {
                    APP.eventViewModel.showLoading(message)
                }
            }
            is SuccessResponse -> {

                //请求成功
                val data = value.data as PlayBean
                LogUtils.d("详情页：" + data)
                // An empty list leaves isSuccessLoad and game unchanged, so the intro dialog is
                // not opened either.
                if (data.list.size > 0) {
                    activity.isSuccessLoad = true
                    // Only element 0 is used, and it must be a GoodsBean before the activity
                    // converts it into its game model.
                    activity.game = activity.transformGameBean(data.list.get(0) as GoodsBean)
                    if (activity.isShowIntroPage) {
                        // The isLand flag given to the constructor is passed straight through to
                        // the dialog.
                        activity.showBottomDialog(isLand)
                    }
                }
            }
            is EmptyResponse -> {
                //请求成功但是空
            }
            is FailureResponse -> {
                //请求失败
                LogUtils.e("请求失败 = ${value} ")
                // Dismissal here uses the failure's info text rather than message, and it is
                // skipped when info is null.
                value.info?.let {
                    APP.eventViewModel.dismissLoading(it)
                }
                if (isJudgeLogin) {
                    // A missing code is replaced with 1 before the unauthorized check runs.
                    AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                }
                val exception = value.exception
            }
            is CompletionResponse -> {
                //请求结束
                if (isShowLoading) {
                    APP.eventViewModel.dismissLoading(message)
                }
            }


        }
    }


}
