package request

import app.api.AccountApi
import app.network.DefaultApiClient
import com.games.yikegames.logic.model.FeedBackBean
import com.games.yikegames.logic.network.model.BaseResponse
import kotlinx.coroutines.flow.Flow

/**
 * The account requests behind AccountViewModel, each as a Start → Success/Empty/Failure →
 * Completion stream. The method names follow the screens that call them.
 */
object ApiRepository : ApiRequestHelper() {
    private val accountApi: AccountApi by lazy { DefaultApiClient.createService(AccountApi::class.java)!! }

    /** Google sign-in with the account's id token. */
    suspend fun thirdPartyLogin(idToken: String): Flow<BaseResponse> =
        execute { accountApi.loginWithAccessToken(idToken, "google") }

    /** Facebook sign-in with the access token. */
    suspend fun tokenLogin(accessToken: String): Flow<BaseResponse> =
        execute { accountApi.loginWithAccessToken(accessToken, "facebook") }

    /** Facebook sign-in with the name and id from the Graph "me" request. */
    suspend fun updateProfile(name: String, id: String): Flow<BaseResponse> =
        execute { accountApi.loginWithFacebook(name, id) }

    suspend fun uploadAvatar(url: String): Flow<BaseResponse> =
        execute { accountApi.editAvatar(uid(), url).withData(url) }

    suspend fun updateName(name: String): Flow<BaseResponse> =
        execute { accountApi.editNickname(uid(), name).withData(name) }

    /** Binds an e-mail and password to the signed-in account (bind-e-mail screen). */
    suspend fun login(email: String, password: String): Flow<BaseResponse> =
        execute { accountApi.bindEmail(email, password).withData(email) }

    /** E-mail sign-in (e-mail login screen). */
    suspend fun register(email: String, password: String): Flow<BaseResponse> =
        execute { accountApi.loginWithEmail(email, password) }

    /** E-mail sign-up (registration screen). */
    suspend fun resetPassword(email: String, password: String): Flow<BaseResponse> =
        execute { accountApi.signUpWithEmail(email, password) }

    suspend fun submitFeedback(bean: FeedBackBean): Flow<BaseResponse> = execute {
        accountApi.submitFeedback(
            uid(), bean.ctype.orEmpty(), bean.contact.orEmpty(), bean.content.orEmpty(), bean.covers.orEmpty()
        ).withData(bean)
    }

    suspend fun getUserInfo(): Flow<BaseResponse> = execute { accountApi.getUserInfo(uid()) }

    suspend fun refreshToken(): Flow<BaseResponse> = execute { accountApi.refreshToken() }
}
