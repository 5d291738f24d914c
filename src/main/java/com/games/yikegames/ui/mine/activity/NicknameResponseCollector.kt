/*
 * Turns each BaseResponse from the nickname update flow into UI and storage effects. Start and
 * Completion show or dismiss a loading message when showLoading is set. Success and Empty both
 * copy the activity's nickname into the login info and the stored username, post it on the
 * "event_game_name" bus key, and schedule a runnable on the UI thread 100 ms later. Failure logs
 * the response and dismisses loading with its info text.
 */
package com.games.yikegames.ui.mine.activity

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ThreadUtils
import com.games.yikegames.base.APP
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.jeremyliao.liveeventbus.LiveEventBus
import app.network.AuthGuard
import app.session.AppStorage
import kotlinx.coroutines.flow.FlowCollector

class NicknameResponseCollector(
    private val showLoading: Boolean,
    private val loadingMessage: String,
    private val forceLoading: Boolean,
    private val logoutOnFailure: Boolean,
    private val activity: NickNameActivity
) : FlowCollector<BaseResponse> {
    override suspend fun emit(value: BaseResponse) {
        // Branches by response subtype; a subtype not listed here does nothing.
        when (value) {
            is StartResponse -> if (showLoading) APP.eventViewModel.showLoading(loadingMessage)

            is SuccessResponse -> {
                val data = value.data
                val map = HashMap<String, Any>()
                // Only the success branch records this tracking event, with an empty parameter
                // map.
                EventTracker.trackEvent(
                    eventId = "nickname_upload_success",
                    params = map
                )
                val loginBean = AppStorage.getLoginInfo()
                // A safe call: when no login info is stored, only the username below is saved.
                loginBean?.nickname = activity.nickname

                AppStorage.saveUsername(activity.nickname)
                // Subscribers to the "event_game_name" key receive the new nickname as a String.
                LiveEventBus.get<String>("event_game_name").post(activity.nickname)
                // The follow-up runs on the main thread after 100 ms and is given this collector's
                // activity.
                ThreadUtils.runOnUiThreadDelayed(NicknameSuccessRunnable(activity), 100)
            }

            is EmptyResponse -> {
                val loginBean = AppStorage.getLoginInfo()
                loginBean?.nickname = activity.nickname

                AppStorage.saveUsername(activity.nickname)
                LiveEventBus.get<String>("event_game_name").post(activity.nickname)
                // Matches the success branch except for the runnable it schedules and the missing
                // tracking event.
                ThreadUtils.runOnUiThreadDelayed(NicknameEmptyRunnable(activity), 100)
            }

            is FailureResponse -> {
                LogUtils.e("请求失败 = $value ")
                // Loading is dismissed here only when info is non-null; otherwise it stays until a
                // CompletionResponse arrives.
                value.info?.let { APP.eventViewModel.dismissLoading(it) }
                // A null code falls back to 1 before the check.
                if (logoutOnFailure) AuthGuard.logoutIfUnauthorized(value.code ?: 1)
                value.exception
            }
            is CompletionResponse -> if (showLoading) APP.eventViewModel.dismissLoading(loadingMessage)
        }
    }
}
