package app.session

import com.games.yikegames.logic.model.LoginBean

/**
 * Stores a signed-in user's session and profile in AppStorage.
 */
object UserSession {
    fun setToken(token: String) = AppStorage.saveSession(token)
    fun setTokenExpire(expire: Long) = AppStorage.saveExpire(expire)
    fun setNickname(nickname: String) = AppStorage.saveUsername(nickname)
    fun setAvatar(avatar: String) = AppStorage.saveUserAvatar(avatar)
    fun setLoginInfo(login: LoginBean) = AppStorage.saveLoginInfo(login)
}
