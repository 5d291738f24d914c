/*
 * Turns each state emitted by a response flow into UI side effects. Start and completion show and
 * dismiss a global loading indicator, and failure is logged with an optional unauthorized check.
 * On success, the first item of a play result gets a click report. The popup dialog passed in
 * supplies the loading flag that is cleared and the handler the delayed clear is scheduled on, and
 * constructor flags choose whether the indicator and the auth check are used.
 */
package app.dialog

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.GoodsClickReporter
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

/*
 * @description 响应状态收集器 ; 用于处理不同类型的响应结果
 * */

class ResponseCollector(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val showSData: Boolean,
    private val showError: Boolean,
    private val dialog: PopupDialog,
    popupDialog: PopupDialog,
    fragment: PopupDialog
) : FlowCollector<BaseResponse> {

    /**
     * Start and completion show and dismiss the indicator with the same message, so the
     * showLoading flag switches both of them together.
     */
    suspend fun handleResponse(response: BaseResponse) {
        when (response) {
            is StartResponse -> {
                if (showLoading) {
                    APP.eventViewModel.showLoading(loadingMessage)
                }
            }

            is FailureResponse -> {
                LogUtils.e("请求失败 = $response ")
                val message = response.info
                // The failure text, when present, is passed to the indicator's dismiss call; a
                // null info makes no dismiss call.
                message?.let { APP.eventViewModel.dismissLoading(it) }
                if (showError) {
                    // A missing code defaults to 1 before the unauthorized check.
                    val code = response.code ?: 1
                    AuthGuard.logoutIfUnauthorized(code)
                }

                response.exception
                dialog.loading = false

            }

            is EmptyResponse -> {
                dialog.loading = false
            }

            is SuccessResponse -> {
                // The cast sits outside the try, so data that is not a PlayBean throws out of emit
                // to the flow's collector.
                val data = response.data as PlayBean
                // The loading flag is cleared 300 ms later on the main thread rather than
                // immediately.
                dialog.handler.postDelayed(HideLoadingTask(dialog), 300)
                LogUtils.d("popup请求详情页结束：$data")
                try {
                    // Only the first item is reported; an empty list reports nothing.
                    if (data.list.size > 0) {
                        // mid and group_name are joined with commas, so values a and b give "a,b";
                        // multlang and adseq default to empty strings.
                        val item = data.list[0] as GoodsBean?
                        val shence =
                            ShenceDetailBean(
                                item!!.cid,
                                null,
                                null,
                                null,
                                if (item.mid != null) java.lang.String.join(",", item.mid) else null,
                                if (item.group_name != null) java.lang.String.join(",", item.group_name) else null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                "",
                                item.multlang ?: "",
                                item.adseq ?: "",
                                null,
                                null,
                                null,
                                null,
                                "-3",
                            )
                        // The tracking parameters are attached to the item first, and the item is
                        // then handed to the click reporter.
                        item.shenceParams = shence
                        GoodsClickReporter.reportClick(item)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            is CompletionResponse -> {
                if (showLoading) {
                    APP.eventViewModel.dismissLoading(loadingMessage)
                }
            }
        }
    }

    /**
     * Every emitted state goes straight to handleResponse, in emission order.
     */
    override suspend fun emit(value: BaseResponse) {
        handleResponse(value)
    }
}
