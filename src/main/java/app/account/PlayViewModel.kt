/*
 * Holds one replaying stream per kind of server response and fills those streams from request
 * methods. Each request method starts a coroutine through launchInViewModel, collects the matching
 * ApiService flow and pushes every BaseResponse it yields into a MutableSharedFlow with tryEmit,
 * while screens collect the read-only SharedFlow views. Several methods share a stream (codeState,
 * recordState, groupState, userState), so a collector of such a stream sees whichever of those
 * responses came last. Some streams are exposed under two names. Methods that need a signed-in
 * user return before any request when the stored uid is null or empty.
 */
package app.account

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.data.ApiService
import app.network.ApiClient
import app.session.AppStorage
import app.util.launchInViewModel
import com.games.yikegames.logic.model.FeedBackBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class PlayViewModel : ViewModel() {

    /**
     * Every stream here uses replay = 1 and no extra buffer. A new collector gets the last
     * response at once, so a recreated screen sees the previous result without a new request.
     * tryEmit never suspends: with no subscriber it just replaces the replayed value, and it
     * returns false, dropping the value, while a subscriber has not yet taken the previous one.
     */
    private val playFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val playFlowState: SharedFlow<BaseResponse>
        get() = playFlow

    /**
     * The getter reads detailFlow2 on each access, so declaring that property further down is
     * fine; only fetchList fills it.
     */
    val playState: SharedFlow<BaseResponse>
        get() = detailFlow2

    private val detailFlow2 =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * Fed by submitPlay and submitMark (a page of games) and by fetchCategories (every
     * category); the screens that collect it each make only one of these requests.
     */
    val codeState: SharedFlow<BaseResponse>
        get() = playFlow2

    private val playFlow2 =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val listFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val listState: SharedFlow<BaseResponse>
        get() = listFlow

    private val deviceFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * Filled only by fetchPage, and the same stream is also exposed as topicState.
     */
    val deviceState: SharedFlow<BaseResponse>
        get() = deviceFlow

    private val settingFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val settingState: SharedFlow<BaseResponse>
        get() = settingFlow

    private val mapFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val mapState: SharedFlow<BaseResponse>
        get() = mapFlow

    private val recordFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * Carries both submitCodes and collectRecords results, so a collector cannot tell them apart
     * by stream.
     */
    val recordState: SharedFlow<BaseResponse>
        get() = recordFlow

    private val fetchFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val fetchState: SharedFlow<BaseResponse>
        get() = fetchFlow

    private val noticeFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val noticeState: SharedFlow<BaseResponse>
        get() = noticeFlow

    private val userFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * Written by both fetchByCode and fetchStatus, and the same stream is also exposed as
     * gameDetailState.
     */
    val userState: SharedFlow<BaseResponse>
        get() = userFlow

    private val bannerFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val bannerState: SharedFlow<BaseResponse>
        get() = bannerFlow

    private val feedbackFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val feedbackState: SharedFlow<BaseResponse>
        get() = feedbackFlow

    private val pageFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val pageState: SharedFlow<BaseResponse>
        get() = pageFlow

    private val markFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val markState: SharedFlow<BaseResponse>
        get() = markFlow

    private val detailFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val detailState: SharedFlow<BaseResponse>
        get() = detailFlow

    private val keyFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val keyState: SharedFlow<BaseResponse>
        get() = keyFlow

    private val homeFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * homeState and configState each receive every fetchHome response.
     */
    val homeState: SharedFlow<BaseResponse>
        get() = homeFlow

    private val groupFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    /**
     * Filled by collectGroups and by the recommendation request that fetchList makes for page 1.
     */
    val groupState: SharedFlow<BaseResponse>
        get() = groupFlow

    private val statusFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val statusState: SharedFlow<BaseResponse>
        get() = statusFlow

    private val feedFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val feedState: SharedFlow<BaseResponse>
        get() = feedFlow

    private val cacheFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val cacheState: SharedFlow<BaseResponse>
        get() = cacheFlow

    private val gradeFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val gradeState: SharedFlow<BaseResponse>
        get() = gradeFlow

    private val historyFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val historyState: SharedFlow<BaseResponse>
        get() = historyFlow

    private val tagFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val tagState: SharedFlow<BaseResponse>
        get() = tagFlow

    private val rankFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val rankState: SharedFlow<BaseResponse>
        get() = rankFlow

    private val profileFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val profileState: SharedFlow<BaseResponse>
        get() = profileFlow

    private val labelFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    private val labelState: SharedFlow<BaseResponse>
        get() = labelFlow

    private val statFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val statState: SharedFlow<BaseResponse>
        get() = statFlow

    private val configFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    val configState: SharedFlow<BaseResponse>
        get() = configFlow


    fun submitPlay(mid: String, ruleId: String, count: Int, game: Int) {
        launchInViewModel {
            ApiService.submitPlay(mid, ruleId, count, game).collect {
                // A failed response or null data leaves bean null, and the safe-call assignment
                // below then skips both the assignment and mid.toInt(), so the response is still
                // emitted unchanged.
                val bean: PlayBean? = (it as? SuccessResponse)?.data as PlayBean?
                bean?.id = mid.toInt()

                // The bean is emitted after its id was replaced by the parsed mid, so collectors
                // see, for example, mid "42" as id 42.
                playFlow2.tryEmit(it)
            }
        }
    }

    fun submitMark(mark: String, id: Int, game: Int) {
        launchInViewModel {
            ApiService.submitMark(mark, id, game).collect {
                playFlow2.tryEmit(it)
            }
        }
    }

    /**
     * Sends codeList and cid through ApiService.fetchRecords, and the result lands on recordState.
     */
    fun submitCodes(codeList: String, cid: String) {
        // Without a stored uid there is no request and no emission at all, so recordState keeps
        // whatever value it last replayed.
        val userId: String? = AppStorage.getAppConfig().uid
        // userId ?: "" turns a null uid into an empty string, so a null uid and an empty uid both
        // take this return.
        if (TextUtils.isEmpty(userId ?: ""))
            return

        launchInViewModel {
            ApiService.fetchRecords(codeList, cid).collect {
                recordFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go only to cacheState.
     */
    fun fetchByCid(cid: String, page: Int, type: Int) {
        launchInViewModel {
            ApiService.fetchByCid(cid, page, type).collect {
                cacheFlow.tryEmit(it)
            }
        }
    }

    /**
     * Recommendations from the play history within the category, for the list's first page;
     * groupState gets them (RecommendBean). Skipped without a stored uid, like submitCodes.
     */
    private fun requestGroupRecommend(cid: String) {
        if (TextUtils.isEmpty(AppStorage.getAppConfig().uid ?: "")) return
        // The play history is sent as one comma-separated string, e.g. ["12", "7"] becomes "12,7".
        // An empty history gives an empty string, and the request is still sent with it.
        val codes = AppStorage.getGamePlayHistory().joinToString(",")
        launchInViewModel {
            // ApiClient.RECOMMEND_LIMIT is passed as the third argument, and the result shares
            // groupFlow with collectGroups.
            ApiService.submitCodes(codes, cid, ApiClient.RECOMMEND_LIMIT).collect {
                groupFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to fetchState.
     */
    fun fetchByKey(key: String, size: Int, event: Int) {
        launchInViewModel {
            ApiService.fetchByKey(key, size, event).collect {
                fetchFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to gradeState.
     */
    fun fetchUser(uid: String) {
        launchInViewModel {
            ApiService.fetchUser(uid).collect {
                gradeFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to rankState.
     */
    fun submitCode(code: String) {
        launchInViewModel {
            ApiService.submitCode(code).collect {
                rankFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to profileState.
     */
    fun submitFeedback(feedBackBean: FeedBackBean) {
        launchInViewModel {
            ApiService.submitFeedback(feedBackBean).collect {
                profileFlow.tryEmit(it)
            }
        }
    }

    fun sendDeviceInfo(
        code: String,
        gaid: String,
        time: String,
        device: String,
        dvId: String,
        longitude: String,
        latitude: String
    ) {
        // The seven strings are passed through unchanged and in the same order, and the result
        // goes to feedState.
        launchInViewModel {
            ApiService.sendDeviceInfo(
                code,
                gaid,
                time,
                device,
                dvId,
                longitude,
                latitude
            ).collect {
                feedFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to detailState.
     */
    fun fetchDetail(id: String) {
        launchInViewModel {
            ApiService.fetchDetail(
                id
            ).collect {
                detailFlow.tryEmit(it)
            }
        }
    }

    fun fetchList(cid: String, page: Int, size: Int) {
        // The page itself is emitted on playState, and recommendations never appear on that
        // stream.
        launchInViewModel {
            ApiService.fetchList(
                cid, page, size
            ).collect {
                detailFlow2.tryEmit(it)
            }
        }
        // Only page 1 also asks for recommendations, and later pages leave groupState as it was.
        // That request runs in its own coroutine, emits on groupState and is skipped when there is
        // no uid.
        if (page == 1) requestGroupRecommend(cid)
    }

    /**
     * fetchByCode and fetchStatus both write userFlow, so userState and gameDetailState replay
     * whichever of their responses came last.
     */
    fun fetchByCode(code: String) {
        launchInViewModel {
            ApiService.fetchByCode(
                code
            ).collect {
                userFlow.tryEmit(it)
            }
        }
    }

    fun fetchStatus(code: String) {
        launchInViewModel {
            ApiService.fetchStatus(
                code
            ).collect {
                userFlow.tryEmit(it)
            }
        }
    }

    /**
     * The result goes to topicState (deviceState).
     */
    fun fetchPage(id: Int, page: Int) {
        launchInViewModel {
            ApiService.fetchPage(
                id, page
            ).collect {
                // Collectors of deviceState and of topicState both receive this result.
                deviceFlow.tryEmit(it)
            }
        }
    }

    /**
     * Results go to keyState.
     */
    fun fetchFeed(page: Int, size: Int) {
        launchInViewModel {
            ApiService.fetchFeed(
                page, size
            ).collect {
                keyFlow.tryEmit(it)
            }
        }
    }

    /**
     * Each collect* call routes its response to a stream with a different name: records
     * (recommendations from the play history) to recordState, settings (banners, and popups on
     * popupState) to bannerState, groups (widget games) to groupState and notices (the update
     * offer) to historyState.
     */
    fun collectRecords() {
        launchInViewModel {
            ApiService.fetchRecords().collect {
                recordFlow.tryEmit(it)
            }
        }
    }

    fun collectSettings() {
        launchInViewModel {
            ApiService.fetchSettings().collect {
                bannerFlow.tryEmit(it)
            }
        }
        // Popups get their own coroutine and stream, so bannerState and popupState each replay
        // their own response.
        launchInViewModel {
            ApiService.fetchPopups().collect {
                popupFlow.tryEmit(it)
            }
        }
    }

    fun collectGroups() {
        launchInViewModel {
            ApiService.fetchGroups().collect {
                groupFlow.tryEmit(it)
            }
        }
    }

    fun collectNotices() {
        launchInViewModel {
            ApiService.fetchNotices().collect {
                historyFlow.tryEmit(it)
            }
        }
    }

    /**
     * The local play records, added to the user's history on the server; the result goes to
     * statusState. Skipped without records or without a stored uid, like submitCodes.
     */
    fun syncRecords() {
        if (AppStorage.getPlayRecordList().isEmpty() || TextUtils.isEmpty(AppStorage.getAppConfig().uid ?: "")) return
        launchInViewModel {
            ApiService.syncRecords().collect {
                statusFlow.tryEmit(it)
            }
        }
    }

    /** The user's pay method (PayMethodBean), on statState. */
    fun fetchPayMethod() {
        launchInViewModel {
            ApiService.fetchPayMethod().collect {
                statFlow.tryEmit(it)
            }
        }
    }

    fun fetchHome() {
        launchInViewModel {
            // The same response object goes to homeFlow and then to configFlow, and each stream
            // replays it to its own collectors.
            ApiService.fetchHome().collect {
                homeFlow.tryEmit(it)
                configFlow.tryEmit(it)
            }
        }
    }

    /**
     * The search hot words are published on mapState.
     */
    fun fetchBanner() {
        launchInViewModel {
            ApiService.fetchBanner().collect {
                mapFlow.tryEmit(it)
            }
        }
    }

    /** Every category, on codeState. */
    fun fetchCategories() {
        launchInViewModel {
            ApiService.fetchCategories().collect {
                playFlow2.tryEmit(it)
            }
        }
    }

    /**
     * Declared after the methods but still initialised with the other properties during
     * construction, before any method can be called.
     */
    private val popupFlow =
        MutableSharedFlow<BaseResponse>(replay = 1)

    // Other names the screens collect these streams by.
    val popupState: SharedFlow<BaseResponse> get() = popupFlow
    /**
     * Reads deviceFlow, so it carries the same fetchPage results as deviceState.
     */
    val topicState: SharedFlow<BaseResponse> get() = deviceFlow
    /**
     * Reads userFlow, so it carries the same fetchByCode and fetchStatus results as userState.
     */
    val gameDetailState: SharedFlow<BaseResponse> get() = userFlow
}
