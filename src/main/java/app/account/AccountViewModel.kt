/*
 * Wraps account network calls for the UI. Each public method starts a coroutine through
 * launchInViewModel, collects the flow returned by ApiRepository and pushes every BaseResponse
 * into a private MutableSharedFlow. Screens read those results through the matching read-only
 * SharedFlow. Each shared flow replays its latest response to a new collector, so a screen that
 * subscribes after a call finishes still receives that result. Nothing orders the calls or cancels
 * an earlier one.
 */
package app.account

import androidx.lifecycle.ViewModel
import app.util.launchInViewModel
import com.games.yikegames.logic.model.FeedBackBean
import com.games.yikegames.logic.network.model.BaseResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import request.ApiRepository

class AccountViewModel: ViewModel() {

    /**
     * With a replay of 1 and no extra buffer, tryEmit never suspends. With no collector it
     * replaces the stored value, but if a collector has not yet taken the previous value, tryEmit
     * returns false and the new response is lost.
     */
    private val userInfoChannel = MutableSharedFlow<BaseResponse>(1)
    val userInfoFlow: SharedFlow<BaseResponse> = userInfoChannel
    private val registerChannel = MutableSharedFlow<BaseResponse>(1)
    val registerFlow: SharedFlow<BaseResponse> = registerChannel
    private val thirdPartyLoginChannel = MutableSharedFlow<BaseResponse>(1)
    val thirdPartyLoginFlow: SharedFlow<BaseResponse> = thirdPartyLoginChannel
    private val tokenLoginChannel = MutableSharedFlow<BaseResponse>(1)
    val tokenLoginFlow: SharedFlow<BaseResponse> = tokenLoginChannel
    private val resetPasswordChannel = MutableSharedFlow<BaseResponse>(1)
    val resetPasswordFlow: SharedFlow<BaseResponse> = resetPasswordChannel
    private val loginChannel = MutableSharedFlow<BaseResponse>(1)
    val loginFlow: SharedFlow<BaseResponse> = loginChannel
    private val feedbackChannel = MutableSharedFlow<BaseResponse>(1)
    val feedbackFlow: SharedFlow<BaseResponse> =feedbackChannel
    private val pendingChannel = MutableSharedFlow<BaseResponse>(1)
    private val pendingFlow: SharedFlow<BaseResponse> = pendingChannel
    /**
     * uploadAvatar and updateName both write here, so a collector cannot tell from the flow alone
     * which update produced a response.
     */
    private val updateResultChannel = MutableSharedFlow<BaseResponse>(1)
    val updateResultFlow: SharedFlow<BaseResponse> = updateResultChannel
    private val refreshChannel = MutableSharedFlow<BaseResponse>(1)
    val refreshFlow: SharedFlow<BaseResponse> = refreshChannel




    fun thirdPartyLogin(idToken: String) {
        launchInViewModel {
            ApiRepository.thirdPartyLogin(idToken)
                .collect { response -> thirdPartyLoginChannel.tryEmit(response) }
        }
    }

    fun uploadAvatar(url: String) {
        launchInViewModel {
            ApiRepository.uploadAvatar(url)
                .collect { response -> updateResultChannel.tryEmit(response) }
        }
    }

    fun updateName(name: String) {
        launchInViewModel {
            ApiRepository.updateName(name)
                .collect { response -> updateResultChannel.tryEmit(response) }
        }
    }

    fun login(email: String, password: String) {
        launchInViewModel {
            // Every value the repository flow emits is forwarded, so a repository flow that emits
            // more than once yields several responses on loginFlow.
            ApiRepository.login(email, password)
                .collect { response -> loginChannel.tryEmit(response) }
        }
    }

    fun register(email: String, password: String) {
        launchInViewModel {
            ApiRepository.register(email, password)
                .collect { response -> registerChannel.tryEmit(response) }
        }
    }

    fun resetPassword(email: String, password: String) {
        launchInViewModel {
            ApiRepository.resetPassword(email, password)
                .collect { response -> resetPasswordChannel.tryEmit(response) }
        }
    }

    fun tokenLogin(accessToken: String) {
        launchInViewModel {
            ApiRepository.tokenLogin(accessToken)
                .collect { response -> tokenLoginChannel.tryEmit(response) }
        }
    }

    fun updateProfile(name: String, id: String) {
        launchInViewModel {
            // Responses go to tokenLoginChannel, so collectors of tokenLoginFlow receive
            // updateProfile results as well as tokenLogin ones.
            ApiRepository.updateProfile(name, id)
                .collect { response -> tokenLoginChannel.tryEmit(response) }
        }
    }

    fun submitFeedback(contact: String, ctype: String, extra: String?, content: String) {
        launchInViewModel {
            // Arguments follow the bean's constructor order, where ctype comes before contact, the
            // reverse of this method's parameters. The first argument is passed as null, and a
            // null extra is forwarded unchanged.
            val bean = FeedBackBean(null, ctype, contact, content, extra)
            ApiRepository.submitFeedback(bean)
                .collect { response -> feedbackChannel.tryEmit(response) }
        }
    }

    fun loadUserInfo() {
        launchInViewModel {
            ApiRepository.getUserInfo()
                .collect { response -> userInfoChannel.tryEmit(response) }
        }
    }

    fun refreshSession() {
        launchInViewModel {
            // The refreshed result is only published on refreshFlow; nothing here stores the
            // returned token.
            ApiRepository.refreshToken()
                .collect { response -> refreshChannel.tryEmit(response) }
        }
    }
}
