/*
 * Declares the Retrofit game endpoints: game lists and ranks, categories, config, banners, popups,
 * version control, widgets, device and feedback reports, play history, recommendations, payment
 * methods, orders, push registration and usage statistics. The first group are suspend functions
 * that return the decoded ApiResponse directly; the later group return retrofit2.Call objects.
 * Config, payment methods, categories, recommendations and widgets appear in both forms on the
 * same paths. Many calls post form fields, some posts carry no fields, getHotKeywords and
 * getWidgets use GET, and createOrderCall sends its argument as the request body.
 */
package app.api

import com.games.yikegames.logic.model.Banner
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.IpInfo
import com.games.yikegames.logic.model.OrderBean
import com.games.yikegames.logic.model.OrderQueryBean
import com.games.yikegames.logic.model.OrderRequestBean
import com.games.yikegames.logic.model.PayMethodBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.model.PopupBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.model.SearchHotBean
import com.games.yikegames.logic.model.VersionControlBean
import com.games.yikegames.logic.network.model.ApiResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface GameApi {
    /**
     * game/getList is shared with getGameListByRule, getGameListByMark and getGameListByCategory;
     * each sends only its own filter fields plus page and limit, and this one filters by the name
     * field.
     */
    @FormUrlEncoded
    @POST("game/getList")
    suspend fun getGameList(
        @Field("name") title: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    /**
     * Decodes a list of CategoryBean rather than a PlayBean; page and limit go out as decimal
     * text, e.g. page=2&limit=20.
     */
    @FormUrlEncoded
    @POST("game/getListsV1")
    suspend fun getCategoryLists(
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<List<CategoryBean>>

    @FormUrlEncoded
    @POST("game/getPaymentMethod")
    suspend fun getPaymentMethods(
        @Field("uid") uid: String
    ): ApiResponse<PayMethodBean>

    /**
     * A POST with no fields and no form encoding, so the request has an empty body; getConfigCall
     * is the Call form of the same request.
     */
    @POST("game/config")
    suspend fun getConfig(): ApiResponse<ConfigBean>

    /**
     * Uses GET, so the request has no body.
     */
    @GET("game/getHotkey")
    suspend fun getHotKeywords(): ApiResponse<SearchHotBean>

    @FormUrlEncoded
    @POST("game/getList")
    suspend fun getGameListByRule(
        @Field("mid") mid: String,
        @Field("rule") rule: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    @FormUrlEncoded
    @POST("game/getList")
    suspend fun getGameListByMark(
        @Field("mark") mark: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    @FormUrlEncoded
    @POST("game/getList")
    suspend fun getGameListByCategory(
        @Field("cid") categoryId: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    /**
     * Same cid, page and limit fields as getGameListByCategory, but a separate ranking path.
     */
    @FormUrlEncoded
    @POST("game/getGameRank")
    suspend fun getGameRank(
        @Field("cid") categoryId: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    @POST("game/getBannerList")
    suspend fun getBanners(): ApiResponse<List<Banner>>

    @POST("game/getPopup")
    suspend fun getPopups(): ApiResponse<List<PopupBean>>

    /**
     * The Int version code is sent as decimal text in the version field.
     */
    @FormUrlEncoded
    @POST("game/getVersionConfig")
    suspend fun getVersionControl(
        @Field("version") versionCode: Int
    ): ApiResponse<VersionControlBean>

    @GET("game/getWidget")
    suspend fun getWidgets(): ApiResponse<List<GoodsBean>>

    /**
     * Every field, coordinates included, is a String, so callers format longitude and latitude
     * themselves; the server receives deviceId under the field name dvid.
     */
    @FormUrlEncoded
    @POST("game/addDevice")
    suspend fun addDevice(
        @Field("code") code: String,
        @Field("gaid") gaid: String,
        @Field("time") time: String,
        @Field("device") device: String,
        @Field("dvid") deviceId: String,
        @Field("lng") longitude: String,
        @Field("lat") latitude: String
    ): ApiResponse<Void>

    /**
     * Posts to game/feedback like AccountApi.submitFeedback, adding the game code field.
     */
    @FormUrlEncoded
    @POST("game/feedback")
    suspend fun submitGameFeedback(
        @Field("code") code: String,
        @Field("uuid") uuid: String,
        @Field("ctype") ctype: String,
        @Field("contact") contact: String,
        @Field("content") content: String,
        @Field("covers") covers: String
    ): ApiResponse<Void>

    @FormUrlEncoded
    @POST("game/getDetail")
    suspend fun getGameDetail(
        @Field("code") code: String
    ): ApiResponse<PlayBean>

    /**
     * The uid parameter goes out under the field name uuid, here and in deleteGameHistory and
     * syncGameHistory.
     */
    @FormUrlEncoded
    @POST("game/getGameHistory")
    suspend fun getGameHistory(
        @Field("uuid") uid: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int
    ): ApiResponse<PlayBean>

    /**
     * Sends the user's uuid and one game code to delGameHistory.
     */
    @FormUrlEncoded
    @POST("game/delGameHistory")
    suspend fun deleteGameHistory(
        @Field("uuid") uid: String,
        @Field("code") code: String
    ): ApiResponse<Void>

    /**
     * Adds the comma-joined game codes (the local play records, newest first) to the user's play
     * history on the server.
     */
    @FormUrlEncoded
    @POST("game/syncGameHistory")
    suspend fun syncGameHistory(
        @Field("uuid") uid: String,
        @Field("codes") codes: String
    ): ApiResponse<Void>

    /**
     * Returns a PlayBean for one game code like getGameDetail, but also sends the uid.
     */
    @FormUrlEncoded
    @POST("game/getPro")
    suspend fun getProduct(
        @Field("uid") uid: String,
        @Field("code") code: String
    ): ApiResponse<PlayBean>


    /**
     * getRecGamesCall is the Call form of this request, with the same code and uid fields.
     */
    @FormUrlEncoded
    @POST("game/getRecGames")
    suspend fun getRecommendedGames(
        @Field("code") code: String,
        @Field("uid") uid: String
    ): ApiResponse<RecommBean>

    /**
     * getRecommendCall mirrors this request field for field.
     */
    @FormUrlEncoded
    @POST("game/getRecommend")
    suspend fun getRecommendations(
        @Field("code") code: String,
        @Field("cid") cid: String,
        @Field("limit") limit: Int,
        @Field("uid") uid: String
    ): ApiResponse<RecommendBean>

    /**
     * Every category, for the category tabs and the start-up prefetch.
     */
    @POST("game/getCategories")
    suspend fun getAllCategories(): ApiResponse<List<CategoryBean>>

    // Non-suspend forms for the callers that enqueue or execute a retrofit2.Call (ApiClient).

    @POST("game/config")
    fun getConfigCall(): Call<ApiResponse<ConfigBean>>

    /**
     * Call form of getPaymentMethods, with the same uid field.
     */
    @FormUrlEncoded
    @POST("game/getPaymentMethod")
    fun getPaymentMethodCall(@Field("uid") uid: String): Call<ApiResponse<PayMethodBean>>

    /**
     * The order goes out as a JSON body with every OrderRequestBean field.
     */
    @POST("game/createOrder")
    fun createOrderCall(@Body order: OrderRequestBean): Call<ApiResponse<OrderBean>>

    /**
     * Takes the order number as the mch_order_no field and decodes the reply into OrderQueryBean.
     */
    @FormUrlEncoded
    @POST("game/queryOrder")
    fun queryOrderCall(@Field("mch_order_no") orderNo: String): Call<ApiResponse<OrderQueryBean>>

    @POST("game/getCategories")
    fun getAllCategoriesCall(): Call<ApiResponse<List<CategoryBean>>>

    @FormUrlEncoded
    @POST("game/registerPush")
    fun registerPushCall(@Field("register_id") registerId: String): Call<ApiResponse<Void?>>

    @FormUrlEncoded
    @POST("game/getRecGames")
    fun getRecGamesCall(@Field("code") code: String, @Field("uid") uid: String): Call<ApiResponse<RecommBean>>

    @FormUrlEncoded
    @POST("game/getRecommend")
    fun getRecommendCall(
        @Field("code") code: String,
        @Field("cid") cid: String,
        @Field("limit") limit: Int,
        @Field("uid") uid: String
    ): Call<ApiResponse<RecommendBean>>

    /**
     * Decodes into a MutableList, unlike the List from the suspend getWidgets, so the caller can
     * edit the result in place.
     */
    @GET("game/getWidget")
    fun getWidgetCall(): Call<ApiResponse<MutableList<GoodsBean>>>

    /**
     * App statistics: type "open" (start), "back" (back in front after a while).
     */
    @FormUrlEncoded
    @POST("game/statSendData")
    fun statSendData(@Field("type") type: String): Call<ApiResponse<Void>>

    /**
     * App statistics, type "close": the finished usage time in seconds.
     */
    @FormUrlEncoded
    @POST("game/statSendData")
    fun statSendDuration(@Field("type") type: String, @Field("duration") duration: String): Call<ApiResponse<String>>

    /** Where the request comes from: the IP address the server sees and its location. */
    @POST("game/getIpInfo")
    fun getIpInfoCall(): Call<ApiResponse<IpInfo>>

    /** The start-up test request; the params are sent as they are tracked. */
    @FormUrlEncoded
    @POST("game/tester")
    fun testerCall(@FieldMap params: Map<String, String>): Call<Any?>

    /**
     * The Long duration is form-encoded as decimal text, whereas statSendDuration takes its
     * duration already as a String.
     */
    @FormUrlEncoded
    @POST("game/staticGameTimes")
    fun staticGameTimes(@Field("code") code: String, @Field("duration") duration: Long): Call<ApiResponse<Void>>
}
