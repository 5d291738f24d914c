package app.data

import app.api.AccountApi
import app.api.GameApi
import app.network.ApiClient
import app.network.DefaultApiClient
import app.session.AppStorage
import com.blankj.utilcode.util.AppUtils
import com.games.yikegames.logic.model.FeedBackBean
import com.games.yikegames.logic.network.model.BaseResponse
import kotlinx.coroutines.flow.Flow
import request.ApiRequestHelper

/**
 * The game requests behind PlayViewModel, each as a Start → Success/Empty/Failure → Completion
 * stream. The user's uid is the one in the stored app config.
 */
object ApiService : ApiRequestHelper() {
    private val gameApi: GameApi by lazy { DefaultApiClient.createService(GameApi::class.java)!! }
    private val accountApi: AccountApi by lazy { DefaultApiClient.createService(AccountApi::class.java)!! }

    /** Games of a home group (mid) ordered by rule. */
    suspend fun submitPlay(mid: String, rule: String, page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameListByRule(mid, rule, page, limit) }

    suspend fun submitMark(mark: String, page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameListByMark(mark, page, limit) }

    /** Recommendations for the comma-joined game codes within category cid (RecommendBean). */
    suspend fun submitCodes(codes: String, cid: String, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getRecommendations(codes, cid, limit, uid()) }

    /** A page of a category's ranking. */
    suspend fun fetchByCid(cid: String, page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameRank(cid, page, limit) }

    /** Search by name. */
    suspend fun fetchByKey(key: String, page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameList(key, page, limit) }

    suspend fun fetchUser(uid: String): Flow<BaseResponse> =
        execute { accountApi.getUserInfo(uid) }

    /** Games recommended after the given one (RecommBean). */
    suspend fun submitCode(code: String): Flow<BaseResponse> =
        execute { gameApi.getRecommendedGames(code, uid()) }

    suspend fun submitFeedback(bean: FeedBackBean): Flow<BaseResponse> = execute {
        gameApi.submitGameFeedback(
            bean.code.orEmpty(), uid(), bean.ctype.orEmpty(), bean.contact.orEmpty(),
            bean.content.orEmpty(), bean.covers.orEmpty()
        ).withData(bean)
    }

    suspend fun sendDeviceInfo(
        code: String, gaid: String, time: String, device: String, dvId: String,
        longitude: String, latitude: String
    ): Flow<BaseResponse> = execute {
        gameApi.addDevice(code, gaid, time, device, dvId, longitude, latitude).withData(code)
    }

    /** Removes the game from the user's play history. */
    suspend fun fetchDetail(code: String): Flow<BaseResponse> =
        execute { gameApi.deleteGameHistory(uid(), code).withData(code) }

    /** A page of a category's games. */
    suspend fun fetchList(cid: String, page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameListByCategory(cid, page, limit) }

    /** Adds the local play records to the user's history on the server. */
    suspend fun syncRecords(): Flow<BaseResponse> {
        val codes = AppStorage.getPlayRecordList().joinToString(",") { it.code }
        return execute { gameApi.syncGameHistory(uid(), codes).withData(codes) }
    }

    /** The user's pay method (PayMethodBean). */
    suspend fun fetchPayMethod(): Flow<BaseResponse> = execute { gameApi.getPaymentMethods(uid()) }

    /** A game's detail as this user sees it. */
    suspend fun fetchByCode(code: String): Flow<BaseResponse> =
        execute { gameApi.getProduct(uid(), code) }

    /** A game's detail. */
    suspend fun fetchStatus(code: String): Flow<BaseResponse> =
        execute { gameApi.getGameDetail(code) }

    /** A page of the home topics (List<CategoryBean>). */
    suspend fun fetchPage(page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getCategoryLists(page, limit) }

    /** A page of the user's play history. */
    suspend fun fetchFeed(page: Int, limit: Int): Flow<BaseResponse> =
        execute { gameApi.getGameHistory(uid(), page, limit) }

    /**
     * Recommendations for the comma-joined game codes (by default the local play history), as
     * the list of games.
     */
    suspend fun fetchRecords(
        codes: String = AppStorage.getGamePlayHistory().joinToString(","),
        cid: String = "0"
    ): Flow<BaseResponse> = execute {
        val reply = gameApi.getRecommendations(codes, cid, ApiClient.RECOMMEND_LIMIT, uid())
        reply.withData(reply.data?.list)
    }

    /** Home banners (List<Banner>). */
    suspend fun fetchSettings(): Flow<BaseResponse> = execute { gameApi.getBanners() }

    /** Home popups (List<PopupBean>). */
    suspend fun fetchPopups(): Flow<BaseResponse> = execute { gameApi.getPopups() }

    /** Games for the home-screen widget (List<GoodsBean>). */
    suspend fun fetchGroups(): Flow<BaseResponse> = execute { gameApi.getWidgets() }

    /** The update offer for this version (VersionControlBean). */
    suspend fun fetchNotices(): Flow<BaseResponse> =
        execute { gameApi.getVersionControl(AppUtils.getAppVersionCode()) }

    /** The app config (ConfigBean). */
    suspend fun fetchHome(): Flow<BaseResponse> = execute { gameApi.getConfig() }

    /** Search hot words (SearchHotBean). */
    suspend fun fetchBanner(): Flow<BaseResponse> = execute { gameApi.getHotKeywords() }

    /** Every category (List<CategoryBean>). */
    suspend fun fetchCategories(): Flow<BaseResponse> = execute { gameApi.getAllCategories() }
}
