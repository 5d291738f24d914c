/*
 * Declares the Retrofit account endpoints: sign-in by social id, email or access token, email
 * sign-up and binding, token refresh, profile reads and edits, and feedback. Each is a suspend
 * call that sends its arguments as form fields and decodes the reply into ApiResponse, carrying
 * LoginBean for sign-ins and profile reads and Void where only the status matters.
 */
package app.api

import com.games.yikegames.logic.model.LoginBean
import com.games.yikegames.logic.network.model.ApiResponse

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AccountApi {

    /**
     * Unlike the other paths, this one starts with a slash, so Retrofit resolves it from the host
     * root and drops any path in the base URL.
     */
    @FormUrlEncoded
    @POST("/api/v2/fb_login")
    suspend fun loginWithFacebook(
        @Field("user_name") nickname: String,
        @Field("fb_id") facebookId: String
    ): ApiResponse<LoginBean>

    @FormUrlEncoded
    @POST("api/v2/bind_email")
    suspend fun bindEmail(
        @Field("email") email: String,
        @Field("password") password: String
    ): ApiResponse<Void>

    @FormUrlEncoded
    @POST("api/v2/login")
    suspend fun loginWithEmail(
        @Field("email") email: String,
        @Field("password") password: String
    ): ApiResponse<LoginBean>

    @FormUrlEncoded
    @POST("api/v2/sign_up")
    suspend fun signUpWithEmail(
        @Field("email") email: String,
        @Field("password") password: String
    ): ApiResponse<LoginBean>

    @POST("token")
    suspend fun refreshToken(): ApiResponse<LoginBean>

    @FormUrlEncoded
    @POST("game/getUserInfo")
    suspend fun getUserInfo(
        @Field("uid") uid: String
    ): ApiResponse<LoginBean>


    /**
     * editNickname and editAvatar post to the same game/editUserInfo path; each sends the uid plus
     * only the one field it changes.
     */
    @FormUrlEncoded
    @POST("game/editUserInfo")
    suspend fun editNickname(
        @Field("uid") uid: String,
        @Field("nickname") nickname: String
    ): ApiResponse<Void>

    @FormUrlEncoded
    @POST("game/editUserInfo")
    suspend fun editAvatar(
        @Field("uid") uid: String,
        @Field("avatar") avatar: String
    ): ApiResponse<Void>

    /**
     * Same game/feedback path as GameApi.submitGameFeedback, but without the code field.
     */
    @FormUrlEncoded
    @POST("game/feedback")
    suspend fun submitFeedback(
        @Field("uuid") uuid: String,
        @Field("ctype") ctype: String,
        @Field("contact") contact: String,
        @Field("content") content: String,
        @Field("covers") covers: String
    ): ApiResponse<Void>



    @FormUrlEncoded
    @POST("game/login")
    suspend fun loginWithAccessToken(
        @Field("accessToken") accessToken: String,
        @Field("type") type: String
    ): ApiResponse<LoginBean>
}
