/*
 * Handles the response states of a detail request and opens the detail screen in MainActivity.
 * Success takes the first list entry, attaches an analytics detail bean built with the activity's
 * current entry source, resets that source to "App" and calls openDetail. The detailOpening flag
 * is cleared at once on empty and failure responses, and on success by a ClearFlagRunnable posted
 * 300 ms later.
 */
package com.games.yikegames.ui.main.activity

import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.GoodsClickReporter
import app.session.AppStorage
import app.network.AuthGuard
import kotlinx.coroutines.flow.FlowCollector

class GoodsDetailCallback(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val flagC: Boolean,
    private val checkAuth: Boolean,
    private val activity: MainActivity,
    activity1: MainActivity,
    activity2: MainActivity
) : FlowCollector<BaseResponse> {

    override suspend fun emit(response: BaseResponse) {
        when (response) {
            is StartResponse -> {
                if (showLoading) {
                    APP.eventViewModel.showLoading(loadingMessage)
                }
            }
            is SuccessResponse -> {
                val playBean = response.data as PlayBean
                // The delayed clear is posted before the list is checked, so the flag is released
                // even when the list is empty or building the bean throws.
                activity.getMainHandler().postDelayed(ClearFlagRunnable(activity), 300)
                LogUtils.d("详情页：" + playBean)
                try {
                    if (playBean.list.size > 0) {
                        AppStorage.saveShareGameCode("")
                        val tabPlayBean = playBean.list.get(0)
                        // Only cid, mid and group_name (each joined with commas), the entry
                        // source, multlang and adseq are filled. Null lists stay null, and a null
                        // multlang or adseq becomes an empty string. For example, mid [3, 7]
                        // becomes "3,7".
                        val tPlayBean = ShenceDetailBean(
                            tabPlayBean.cid, null, null, null,
                            tabPlayBean.mid?.joinToString(","), tabPlayBean.group_name?.joinToString(","), null,
                            null, null, null, null, null, null, activity.getEntrySource(), tabPlayBean.multlang ?: "",
                            tabPlayBean.adseq ?: ""
                        )
                        tabPlayBean.shenceParams = tPlayBean
                        // The bean reads the entry source before it is reset, so the next detail
                        // open reports App unless the source is set again.
                        activity.setEntrySource("App")
                        activity.openDetail(tabPlayBean)
                    }
                } catch (e: Exception) {
                    // The exception is printed and swallowed; the delayed runnable still clears
                    // the flag.
                    e.printStackTrace()
                }
            }
            is EmptyResponse -> {
                activity.detailOpening = false
            }
            is FailureResponse -> {
                LogUtils.e("请求失败 = ${response} ")
                response.info?.let { APP.eventViewModel.dismissLoading(it) }
                if (checkAuth) {
                    AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                }
                activity.detailOpening = false
            }
            is CompletionResponse -> {
                if (showLoading) {
                    APP.eventViewModel.dismissLoading(loadingMessage)
                }
            }
        }
    }

}
