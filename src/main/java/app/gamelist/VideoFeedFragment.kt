/*
 * Shows a vertically paged feed of looping videos whose URLs are fetched over HTTP in batches,
 * with banner and interstitial ads, a share menu, play tracking and a download of the current
 * video. initView starts a load. The loaders then append to videoList one response at a time,
 * build the RecyclerView on the first item and notify the adapter after that. The page listener
 * plays the newly selected page, releases the one scrolled away and asks for another batch near
 * the end of the list. pendingRequests is the shared budget that chains requests and blocks
 * overlapping batches, and currentVideoUrl links playback to the download and permission flow.
 */
package app.gamelist

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseFragment
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.logic.model.VideoBean
import com.games.yikegames.ui.main.video.CustomPlayVideoPlayer
import com.games.yikegames.ui.main.video.VideoAdapter
import com.games.yikegames.ui.main.video.VideoLayoutManager
import com.games.yikegames.ui.main.video.VideoPageListener
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.PausableTimer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import app.permission.PermissionHelper
import app.permission.PermissionRequest
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import pub.devrel.easypermissions.AppSettingsDialog
import app.banner.InterstitialAdController
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack as VideoPlayerCallback
import com.games.yikegames.BuildConfig
import app.gamemenu.GameShareMenuDialog
import app.binding.FragmentVideoBinding
import app.config.GameCacheConfig
import app.network.HeaderInterceptor
import com.chuckerteam.chucker.api.ChuckerCollector as CacheConfig
import com.chuckerteam.chucker.api.ChuckerInterceptor as CacheInterceptor
import app.session.AppStorage
import app.util.TopOnAdManager
import app.util.UrlHashUtils
import app.util.CrashLogViewer
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Registers itself as PermissionHelper's callback target, so results forwarded from
 * onRequestPermissionsResult come back to onPermissionsGranted and onPermissionsDenied.
 */
class VideoFeedFragment : BaseFragment<FragmentVideoBinding>(R.layout.fragment_video), PermissionHelper.PermissionCallbacks {
    companion object {
        /**
         * Returns a fragment with an empty arguments Bundle; nothing in this class reads any
         * argument.
         */
        fun createInstance() = VideoFeedFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Stays null until the first video arrives; the loaders use null to choose between building
     * the list with setupRecyclerView and announcing an insert.
     */
    var adapter: VideoAdapter? = null
        private set
    private var landscape = false
    private var hasCutout = false
    /**
     * Created on the first menu click and reused afterwards, so the same dialog instance is shown
     * again each time.
     */
    private var dialog: GameShareMenuDialog? = null
    private var layoutManager: VideoLayoutManager? = null

    /**
     * Grows by one VideoBean per successful response and is indexed by page position in
     * playVideoAt; this class only appends to it.
     */
    val videoList = mutableListOf<VideoBean>()
    /**
     * Measures watch time: created on the first prepared video, paused in onPause, resumed on
     * later prepares, and read by closePage for the duration event.
     */
    private var countdownTimer: PausableTimer? = null

    /**
     * Sets the request budget for each refill and the look-ahead for starting one; with 20, a
     * refill starts once the selected position is within 10 of the list end.
     */
    private var pageSize = 20
    private var requestUrl = ""
    /**
     * Remaining responses in the current batch. The initial 20 lets the first load run a full
     * batch. Loaders decrement it per response and chain another request while it is above 0,
     * errors reset it to 0, and onPageSelected only starts a batch when it is 0. It is changed
     * both on OkHttp callback threads and on the main thread.
     */
    private var pendingRequests = 20

    /**
     * Held as a Lazy so onDestroy can tell whether the client was ever built without creating it.
     * The first access needs an attached activity because of requireActivity, and responses go to
     * a 100 MB disk cache in the VideoData folder under the app cache directory.
     */
    private val httpClientDelegate = lazy {
        OkHttpClient.Builder()
            .cache(Cache(File(requireActivity().application.cacheDir, "VideoData"), 100L * 1024 * 1024))
            .addNetworkInterceptor(createCacheInterceptor(requireActivity().application))
            .addInterceptor(HeaderInterceptor())
            .build()
    }
    private val lazyHttpClient: OkHttpClient by httpClientDelegate
    
    /**
     * Fetched once at construction and reused by every config check below.
     */
    private val config = AppStorage.getAppConfig()
    /**
     * -1 means no page is recorded as playing, so the next onPageSelected for any position, the
     * current one included, starts playback; the loaders reset it to -1 after each insert.
     */
    private var playingPosition = -1
    /**
     * Set when the player starts preparing and again when it is prepared; the download paths use
     * whatever it holds, and an empty value makes downloadVideo do nothing.
     */
    private var currentVideoUrl = ""

    /**
     * Tags the request made by requestVideoPermission so onPermissionsGranted ignores grants from
     * other requests.
     */
    private val permissionRequestCode = 1005

    override fun initData() {
        // Each observer is bound to the view lifecycle, so it stops receiving once the view is
        // destroyed. A refresh event plays index 0 into the first attached item.
        LiveEventBus.get<Any>("event_refresh_video").observe(viewLifecycleOwner) { playVideoAt(0) }
        LiveEventBus.get<Any>("event_share_video").observe(viewLifecycleOwner) { CrashLogViewer.show(APP.context, "") }
        LiveEventBus.get<Any>("event_download_video").observe(viewLifecycleOwner) { downloadOrRequest() }
        // The banner is shown only when show_banner is exactly the string "1"; a missing config
        // counts as off.
        if (config.app_adv_param?.video_config?.show_banner == "1") {
            TopOnAdManager.showBanner(requireActivity(), "", "video", binding.flAdContainer)
        }
    }

    override fun initView() {
        // Fixes the title bar at 51dp, converted to pixels for this device, with the width
        // matching the parent.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ConvertUtils.dp2px(51f)
        )
        binding.llTitle.layoutParams = layoutParams
        binding.capsule.apply {
            setOnMenuClickListener {
                EventTracker.logFirebaseSimpleEvent(APP.context, "video_menu")
                showMenuDialog()
            }
            setOnCloseClickListener { closePage() }
        }
        // Starts the first batch; the list itself is not created until a response adds its first
        // item.
        triggerLoadVideos()
    }

    private fun triggerLoadVideos() {
        val videoConfig = config.app_adv_param?.video_config
        // A missing source defaults to "1". Any value other than "0" or "1" matches no branch, so
        // no request is made and the loading view is never shown.
        val dataSource = videoConfig?.source ?: "1"
        when (dataSource) {
            "0" -> loadRandomVideos(dataSource)
            "1" -> loadKsVideos(dataSource)
        }
    }

    private fun setupRecyclerView() {
        // A failure while building the list is printed and swallowed; if it happens before adapter
        // is assigned, adapter stays null and the next added item tries again.
        runCatching {
            val recyclerView = binding.listItemRecycler
            layoutManager = VideoLayoutManager(context, RecyclerView.VERTICAL, false).apply {
                setPageListener(object : VideoPageListener {
                    override fun onPageReleased(isNext: Boolean, position: Int) {
                        LogUtils.e("管理器监听：", "释放位置:$position isNext:$isNext")
                        // Indices here are of attached child views, not adapter positions: moving
                        // forward releases the first attached child, moving back the second.
                        val index = if (isNext) 0 else 1
                        releasePlayerAt(index)
                    }

                    override fun onPageSelected(position: Int, isBottom: Boolean) {
                        LogUtils.e("管理器监听：", "释放位置:$position isBottom:$isBottom")
                        // canRefresh means the same page was selected again while at the bottom,
                        // which only shows a toast. A different page starts playback, and the same
                        // page not at the bottom does nothing.
                        val canRefresh = playingPosition == position && isBottom
                        if (!canRefresh && playingPosition != position) {
                            playVideoAt(position)

                            if (GameCacheConfig.googleMode) {
                                // With the default of 5, ads fire on positions 5, 10, 15 and so
                                // on, never on 0, and only when the page actually changed; a value
                                // of 0 or less turns them off.
                                val adCount = config.app_adv_param?.video_config?.ad_index ?: 5
                                // Show an ad every adCount videos
                                if (adCount > 0 && position >= adCount && position % adCount == 0) {
                                    showInterstitialAd("video_refresh")
                                }
                            }
                        } else if (canRefresh) {
                            ToastUtils.showLong("The video is loading")
                        }
                        // Recorded after the checks above so they compare against the previously
                        // playing page.
                        playingPosition = position
                        // With 20 videos and pageSize 20, selecting position 10 gives 10 + 10 >=
                        // 20 and starts a new batch; the == 0 check keeps a batch from starting
                        // while one is still running.
                        if (position + pageSize * 0.5f >= videoList.size && pendingRequests == 0) {
                            // Restores the full budget before the first request so the chain in
                            // the loaders runs pageSize responses.
                            pendingRequests = pageSize
                            triggerLoadVideos()
                        }
                    }
                })
            }
            // Created once, on the first inserted item; later items are announced with
            // notifyItemInserted instead.
            adapter = VideoAdapter(videoList, context)
            recyclerView.apply {
                layoutManager = this@VideoFeedFragment.layoutManager
                adapter = this@VideoFeedFragment.adapter
            }
        }.onFailure { it.printStackTrace() }
    }

    /**
     * 随机视频
     */
    private fun loadRandomVideos(dataSource: String) {
        runCatching {
            // The loading view appears only while the list is empty, so refills after the first
            // batch run in the background.
            if (videoList.isEmpty()) showLoading()
            var requestVideoUrl = BuildConfig.VIDEO_SOURCE_0_URL
            var column = "raw_url"

            // A config entry whose id equals dataSource overrides the endpoint and the JSON field
            // to read. If several match, the last one wins, and a null url or name keeps the
            // default.
            config.app_adv_param?.video_config?.sParams?.forEach { params ->
                if (dataSource == params.id) {
                    requestVideoUrl = params.url ?: requestVideoUrl
                    column = params.name ?: column
                }
            }

            // This first call only returns the address of the video endpoint, read from its url
            // field; fetchVideoFromUrl then calls that address repeatedly.
            val request = Request.Builder().url(requestVideoUrl).get().build()
            lazyHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runCatching {
                        // A network failure ends the batch by zeroing the budget, so a later page
                        // change can start a fresh one.
                        activity?.runOnUiThread { hideLoading() }
                        pendingRequests = 0
                    }.onFailure { it.printStackTrace() }
                }

                override fun onResponse(call: Call, response: Response) {
                    runCatching {
                        activity?.runOnUiThread { hideLoading() }
                        // Unlike the other loaders, this step does not decrement the budget; only
                        // responses in fetchVideoFromUrl count against it.
                        if (response.code == 200) {
                            // string() reads the whole body and closes it. A missing body becomes
                            // an empty string, which JSONObject rejects, landing in onFailure
                            // below, which resets the budget.
                            val resultStr = response.body?.string() ?: ""
                            val parseUrl = JSONObject(resultStr).optString("url")
                            if (!TextUtils.isEmpty(parseUrl)) {
                                // Switches to the main thread because showLoading touches a view.
                                activity?.runOnUiThread {
                                    if (videoList.isEmpty()) showLoading()
                                    fetchVideoFromUrl(parseUrl, column)
                                }
                            }
                        } else {
                            // Non-200 responses are closed here because their body was not read,
                            // and the batch is ended.
                            response.close()
                            pendingRequests = 0
                        }
                    }.onFailure {
                        // Parsing errors end the batch the same way as network failures.
                        pendingRequests = 0
                        it.printStackTrace()
                    }
                }
            })
        }.onFailure {
            it.printStackTrace()
        }
    }

    /**
     * 获取KS视频的资源
     */
    private fun loadKsVideos(dataSource: String) {
        runCatching {
            if (videoList.isEmpty()) showLoading()
            var requestVideoUrl = BuildConfig.VIDEO_SOURCE_1_URL
            var column = "pic"

            // Same override rule as in loadRandomVideos, with the pic field as the default.
            config.app_adv_param?.video_config?.sParams?.forEach { params ->
                if (dataSource == params.id) {
                    requestVideoUrl = params.url ?: requestVideoUrl
                    column = params.name ?: column
                }
            }
            // Each call fetches one video: the endpoint returns a JSON object whose column field
            // is used as the playable URL.
            val request = Request.Builder().url(requestVideoUrl).get().build()
            lazyHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runCatching {
                        activity?.runOnUiThread { hideLoading() }
                        pendingRequests = 0
                    }.onFailure { it.printStackTrace() }
                }

                override fun onResponse(call: Call, response: Response) {
                    runCatching {
                        activity?.runOnUiThread { hideLoading() }
                        // Counted on the callback thread as soon as any response arrives. With the
                        // initial 20, the twentieth response brings it to 0, which both stops the
                        // chain below and reopens the refill check in onPageSelected.
                        pendingRequests--

                        if (response.code == 200) {
                            val resultStr = response.body?.string() ?: ""
                            val parseUrl = JSONObject(resultStr).optString(column)
                            activity?.runOnUiThread {
                                // An empty field uses a slot without adding a video, yet the chain
                                // still continues while budget remains.
                                if (pendingRequests >= 0 && !TextUtils.isEmpty(parseUrl)) {
                                    videoList.add(VideoBean(parseUrl))
                                    if (videoList.size > 0) {
                                        // The first item builds the list. Later ones reset
                                        // playingPosition, so the next page selection plays even
                                        // if it lands on the same position, and then announce the
                                        // insert at the end.
                                        if (adapter == null) {
                                            setupRecyclerView()
                                        } else {
                                            playingPosition = -1
                                            adapter?.notifyItemInserted(videoList.size - 1)
                                        }
                                    }
                                }
                                // Requests run one after another, each started from the previous
                                // response, not in parallel.
                                if (pendingRequests > 0) {
                                    loadKsVideos(dataSource)
                                }
                            }
                        } else {
                            response.close()
                            pendingRequests = 0
                        }
                    }.onFailure {
                        pendingRequests = 0
                        it.printStackTrace()
                    }
                }
            })
        }.onFailure { it.printStackTrace() }
    }

    /**
     * 获取视频资源地址
     */
    private fun fetchVideoFromUrl(url: String, column: String) {
        runCatching {
            requestUrl = url
            val request = Request.Builder().url(requestUrl).get().build()
            lazyHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runCatching {
                        activity?.runOnUiThread { hideLoading() }
                        pendingRequests = 0
                    }.onFailure { it.printStackTrace() }
                }

                override fun onResponse(call: Call, response: Response) {
                    runCatching {
                        activity?.runOnUiThread { hideLoading() }
                        pendingRequests--

                        if (response.code == 200) {
                            val resultStr = response.body?.string() ?: ""
                            val resultValue = JSONObject(resultStr).optString(column)
                            // With a budget of 20, responses leave 19 down to 0 here, so one
                            // batch adds up to 20 videos. An empty value still consumes a slot and
                            // repeats the request.
                            if (pendingRequests >= 0) {
                                activity?.runOnUiThread {
                                    if (!TextUtils.isEmpty(resultValue)) {
                                        videoList.add(VideoBean(resultValue))
                                        if (videoList.size > 0) {
                                            if (adapter == null) {
                                                setupRecyclerView()
                                            } else {
                                                playingPosition = -1
                                                adapter?.notifyItemInserted(videoList.size - 1)
                                            }
                                        }
                                    }
                                    // Each repeated call goes to the same url with the same
                                    // column, and the address is recorded in requestUrl every
                                    // time.
                                    if (pendingRequests > 0) fetchVideoFromUrl(url, column)
                                }
                            }
                        } else {
                            response.close()
                            pendingRequests = 0
                        }
                    }.onFailure {
                        pendingRequests = 0
                        it.printStackTrace()
                    }
                }
            })
        }.onFailure { it.printStackTrace() }
    }

    /**
     * 播放视频
     */
    private fun playVideoAt(position: Int) {
        val trackParams = hashMapOf<String, Any>()
        EventTracker.trackEvent("video_play", trackParams)
        // Plays into the first attached child view whatever the position; only the URL comes from
        // position. With no attached child the method returns, after video_play has already been
        // tracked.
        val itemView = binding.listItemRecycler.getChildAt(0) ?: return
        val videoPlayer: CustomPlayVideoPlayer =
            itemView.findViewById(R.id.videoPlayer)
        val preView = itemView.findViewById<ImageView>(R.id.pre_view)
        val playMai = itemView.findViewById<ImageView>(R.id.play_main)
        try {
            // A position past the end of videoList throws here and is caught below, leaving the
            // player unchanged.
            videoPlayer.setUpLazy(videoList[position].url, true, null, null, "视频播放标题")
            videoPlayer.setVideoAllCallBack(object : VideoPlayerCallback() {
                override fun onPrepared(url: String, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    currentVideoUrl = url
                    playMai.visibility = View.GONE
                    LogUtils.i("视频播放器监听：", "onPrepared: 视频标题：${objects[0]}当前所处播放器：${objects[1]}")
                    val playParams = hashMapOf<String, Any>()
                    EventTracker.trackEvent("video_show", playParams)
                    // The first prepared video creates the timer with a one-second tick that does
                    // nothing, and later prepares resume it. start is then called on every
                    // prepare.
                    if (countdownTimer == null) {
                        countdownTimer = PausableTimer(1000L) { seconds ->
                        }
                    } else {
                        countdownTimer?.resume()
                    }
                    countdownTimer?.start()
                }

                override fun onError(url: String?, vararg objects: Any) {
                    super.onError(url, *objects)
                    ToastUtils.showLong("Loading failed")
                }

                override fun onStartPrepared(url: String, vararg objects: Any) {
                    super.onStartPrepared(url, *objects)
                    currentVideoUrl = url
                    // The play icon is shown while preparing and hidden again in onPrepared.
                    playMai.visibility = View.VISIBLE
                    LogUtils.i("视频播放器监听：", "onStartPrepared: 视频标题：${objects[0]}当前所处播放器：${objects[1]}")
                }

                override fun onQuitSmallWidget(url: String?, vararg objects: Any) {
                    super.onQuitSmallWidget(url, *objects)
                }
            })
            // The click handler and callbacks are set again on every play because the same item
            // view is reused for different videos.
            videoPlayer.setOnVideoClickListener(VideoClickHandler())
            // Looping keeps the page playing until the user scrolls away.
            videoPlayer.currentPlayer.isLooping = true
            videoPlayer.startPlayLogic()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releasePlayerAt(index: Int) {
        // index is a child-view slot chosen by onPageReleased, so the release targets whichever
        // player currently sits in that slot.
        val itemView = binding.listItemRecycler.getChildAt(index)
        val videoPlayer: StandardGSYVideoPlayer =
            itemView.findViewById(R.id.videoPlayer)
        videoPlayer.release()
    }

    private fun showLoading() {
        // Shows only while the list is empty, while hideLoading hides it unconditionally, so any
        // response clears it.
        if (videoList.isEmpty()) binding.loadingView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        binding.loadingView.visibility = View.GONE
    }

    /**
     * 关闭页面
     */
    private fun closePage() {
        // The ad call runs before the fragment is removed, while requireActivity still works; it
        // does nothing outside googleMode.
        showInterstitialAd("video_close")
        requireActivity().supportFragmentManager.beginTransaction().run {
            remove(this@VideoFeedFragment)
            // Allows the removal even after the activity has saved its state.
            commitAllowingStateLoss()
        }
        val trackParams = hashMapOf<String, Any>()
        // Elapsed watch time from the timer, or 0 if no video was ever prepared.
        trackParams["duration"] = countdownTimer?.getElapsedTime() ?: 0L
        EventTracker.trackEvent("video_duration", trackParams)
    }

    /**
     * 显示全屏广告
     */
    private fun showInterstitialAd(scenarioId: String) {
        if (!GameCacheConfig.googleMode) return
        // Every call builds a new handler, whose only action is a log line on close.
        TopOnAdManager.showInterstitial(requireActivity(), "", scenarioId, InterstitialAdHandler())
    }

    /**
     * CacheInterceptor and CacheConfig are import aliases of Chucker's interceptor and collector,
     * so this records HTTP traffic for inspection, keeping at most 250000 bytes of content; the
     * response cache itself is the OkHttp Cache set on the client.
     */
    private fun createCacheInterceptor(application: Application): Interceptor {
        return CacheInterceptor.Builder(application)
            .collector(CacheConfig(application))
            .maxContentLength(250000L)
            .alwaysReadResponseBody(true)
            .build()
    }

    override fun onResume() {
        super.onResume()
        InterstitialAdController.resume()
    }

    override fun onPause() {
        super.onPause()
        // Paused when leaving the screen; it is resumed only when a video is next prepared, not in
        // onResume.
        countdownTimer?.pause()
        InterstitialAdController.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownTimer?.stop()
        countdownTimer?.reset()
        InterstitialAdController.destroy()
        // Checks the Lazy first so a fragment that never made a request does not build a client
        // here. cancelAll cancels queued and running calls, which then report failure and zero the
        // budget instead of chaining, and the cache close is guarded because it can throw.
        if (httpClientDelegate.isInitialized()) {
            lazyHttpClient.dispatcher.cancelAll()
            runCatching { lazyHttpClient.cache?.close() }
        }
    }

    /**
     * Always reports the back press as handled, after closing the page.
     */
    fun handleBackPress(): Boolean {
        closePage()
        LogUtils.d("handleBackPress")
        return true
    }

    fun showMenuDialog() {
        val params = hashMapOf<String, Any>()
        EventTracker.trackEvent("menu_click", params)
        // The first click creates and shows the dialog, and later clicks re-show it only when
        // hidden. Styling follows show() each time so the window attributes are applied to the
        // displayed dialog.
        if (dialog == null) {
            dialog = GameShareMenuDialog(requireActivity())
            dialog!!.show()
            // 设置弹框样式
            formatDialogStyle(dialog, landscape, hasCutout, true)
        } else {
            if (!dialog!!.isShowing) {
                dialog?.show()
                // 设置弹框样式
                formatDialogStyle(dialog, landscape, hasCutout, true)
            }
        }
    }

    /**
     * 设置弹框的样式
     *
     * @param sheetDialog 弹框
     * @param isLand      是否横屏
     * @param isCutout    是否适配刘海屏
     * @param isFromShare 横屏时宽度取屏幕短边，否则取长边
     */
    private fun formatDialogStyle(sheetDialog: AppCompatDialog?, isLand: Boolean, isCutout: Boolean, isFromShare: Boolean) {
        LogUtils.d("formatDialogStyle:", ScreenUtils.getAppScreenWidth(), ScreenUtils.getAppScreenHeight())
        // Width starts as the screen width, or the shorter side in landscape, with the dialog
        // placed at the bottom.
        val lp = sheetDialog?.window?.attributes
        lp?.width = ScreenUtils.getAppScreenWidth()
        if (isLand) {
            lp?.width = min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth())
        }
        lp?.gravity = Gravity.BOTTOM or Gravity.CENTER
        sheetDialog?.window?.attributes = lp
        // 填充弹框的设置
        if (isLand) {
            if (isFromShare) {
                sheetDialog?.window?.setLayout(min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth()), LinearLayout.LayoutParams.MATCH_PARENT)
            } else {
                sheetDialog?.window?.setLayout(max(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth()), LinearLayout.LayoutParams.MATCH_PARENT)
            }
        } else {
            sheetDialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.e("权限获取")
        // Hands the raw result to PermissionHelper, which reports back through
        // onPermissionsGranted or onPermissionsDenied on this fragment.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial sends the user to the app settings screen; a plain denial does
        // nothing.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).setThemeResId(R.style.ThemeDialog).build().show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == permissionRequestCode) {
            // The first matching grant downloads once and returns, so granting both API 34
            // permissions still starts one download.
            perms.indices.forEach {
                if (perms[it] == Manifest.permission.READ_MEDIA_VIDEO || perms[it] == Manifest.permission.READ_EXTERNAL_STORAGE || perms[it] == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) {
                    downloadVideo(currentVideoUrl)
                    return
                }
            }
        }
    }

    private fun hasVideoPermission(): Boolean {
        // API 34 and up accepts either full video access or access to user-selected media; API 33
        // needs READ_MEDIA_VIDEO; older versions need READ_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (PermissionHelper.hasPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO)) {
                return true
            } else {
                PermissionHelper.hasPermission(requireContext(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.hasPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            PermissionHelper.hasPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun requestVideoPermission() {
        LogUtils.e("requestPermission")
        // Requests the same permission set that hasVideoPermission checks for this API level, with
        // a rationale dialog in the app theme.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                val request = PermissionRequest.Builder(
                    this, permissionRequestCode, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ).apply {
                    setMessageRes(R.string.rationale_message)
                    setPositiveRes(android.R.string.ok)
                    setNegativeRes(android.R.string.cancel)
                    setThemeRes(R.style.ThemeDialog)
                }.build()
                PermissionHelper.requestPermissions(request)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                val request = PermissionRequest.Builder(
                    this, permissionRequestCode,
                    Manifest.permission.READ_MEDIA_VIDEO
                ).apply {
                    setMessageRes(R.string.rationale_message)
                    setPositiveRes(android.R.string.ok)
                    setNegativeRes(android.R.string.cancel)
                    setThemeRes(R.style.ThemeDialog)
                }.build()
                PermissionHelper.requestPermissions(request)
            }

            else -> {
                val request = PermissionRequest.Builder(
                    this, permissionRequestCode,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ).apply {
                    setMessageRes(R.string.rationale_message)
                    setPositiveRes(android.R.string.ok)
                    setNegativeRes(android.R.string.cancel)
                    setThemeRes(R.style.ThemeDialog)
                }.build()
                PermissionHelper.requestPermissions(request)
            }
        }
    }

    private fun downloadOrRequest() {
        // Triggered by the download event. Without permission, the download happens only later
        // from onPermissionsGranted, using currentVideoUrl as it is at that time.
        if (hasVideoPermission()) {
            downloadVideo(currentVideoUrl)
        } else {
            requestVideoPermission()
        }
    }

    /**
     * 下载视频
     */
    private fun downloadVideo(downloadUrl: String) {
        runCatching {
            // runCatching is inline, so this return leaves downloadVideo itself; an empty URL
            // means no video has started preparing yet.
            if (TextUtils.isEmpty(downloadUrl)) return

            val downloadManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val title = "Downloading Video"
            val description = "Downloading video file"

            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${UrlHashUtils.hash(downloadUrl)}video.mp4")
            downloadManager.enqueue(request)
            ToastUtils.showLong("Download started")
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Passed to every player in playVideoAt; it declares no overrides, so only members the
     * interface already implements apply.
     */
    class VideoClickHandler : CustomPlayVideoPlayer.OnVideoClickListener

    /**
     * A new instance is passed with each interstitial. Every callback is empty except a log on
     * close, so ad results never affect the feed.
     */
    class InterstitialAdHandler : TopOnAdManager.InterstitialCallback {
        override fun onAdLoadFailed(i: Int, message: String) {
        }

        override fun onAdLoaded(i: Int, message: String) {
        }

        override fun onInterstitialAdShow(message: JSONObject) {
        }

        override fun onInterstitialAdClose(adObject: AdObject) {
            LogUtils.d("Interstitial onAdClose")
        }

        override fun onInterstitialAdClicked() {
        }

        override fun onInterstitialAdVideoError() {
        }
    }
}
