/*
 * Shows one game's details in a bottom sheet: its labels, a strip of screenshots, title text and
 * icon, plus a native ad slot. In onCreate the layout binding is inflated first, then the click
 * handlers and sheet height are set, then the lists are filled and three state flows from an
 * activity-owned PlayViewModel are collected. Those collectors show or dismiss a shared loading
 * indicator on APP.eventViewModel and pass failure codes to AuthGuard. Clicks on labels, the
 * favorite text and the share button send EventTracker events or LiveEventBus messages built from
 * the GamesBean passed in.
 */
package app.gamedetail

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import app.account.PlayViewModel
import app.binding.ContentLayoutBinding
import app.event.ItemClickEvent
import app.network.AuthGuard
import app.session.AppStorage
import app.util.ImageLoader2
import app.util.ImageViewRegistry
import app.util.TopOnAdManager
import app.viewer.ClickNavigator
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GameFollowBean
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.ImageBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.detail.adapter.ImageAdapter
import com.games.yikegames.ui.detail.adapter.LabelAdapter
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.program.activity.ThreeMiniProgramActivity
import com.games.yikegames.ui.program.activity.TwoMiniProgramActivity
import com.games.yikegames.ui.search.adapter.HotAdapter
import com.games.yikegames.logic.model.HotBean
import com.games.yikegames.uitl.EventTracker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import kotlinx.coroutines.launch

/**
 * 游戏详情弹窗
 *
 */
class GameDetailDialog(private val context: AppCompatActivity, private val game: GamesBean) :
    BottomSheetDialog(context, R.style.BottomSheetDialog) {

    /**
     * Replaced by game.game_type in bindContent before labelAdapter is first read, so the lazy
     * adapter below is built on the game's own label list.
     */
    private var labels = mutableListOf<String>()
    /**
     * viewModels() here is the activity extension, so the view model is owned by the host
     * activity, outlives this dialog and is shared with other users of that activity.
     */
    private val viewModel: PlayViewModel by context.viewModels()
    private val labelAdapter: LabelAdapter by lazy {
        LabelAdapter(labels).apply {
            animationEnable = true
            // The handler reads the current labels field at click time, and any exception from
            // tracking or navigation is printed and swallowed rather than reaching the click
            // dispatch.
            setOnItemClickListener { adapter, view, position ->
                try {
                    val map: HashMap<String, Any?> = HashMap()
                    // A tap on the label at position 2 sends that label as mark_name, then opens
                    // CateListActivity filtered by the same label.
                    map["mark_name"] = labels[position] ?: ""
                    // A null game code is sent as an empty string.
                    map["game_id"] = game.code ?: ""
                    map["game_name"] = EventTracker.getShenceGameName(game)
                    EventTracker.trackEvent("mark_click", map)
                    CateListActivity.startWithMark(context, labels[position] ?: "")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private val images = mutableListOf<ImageBean>()
    private val imageAdapter: ImageAdapter by lazy {
        ImageAdapter(images).apply {
            animationEnable = true
        }
    }

    private val hotItems = mutableListOf<HotBean>()
    private val hotAdapter: HotAdapter by lazy {
        HotAdapter(hotItems).apply {
            animationEnable = true
        }
    }

    /**
     * Assigned in onCreate, and every method that touches the views runs after that point.
     */
    private lateinit var binding: ContentLayoutBinding

    private fun initViews() {
        TopOnAdManager.showNativeAd(getContext(), "", "h5Detail", binding.leftFrame)
        bindContent(true)
        // Each tap passes the tapped ImageBean together with the adapter's whole data list to a
        // ClickNavigator and opens it.
        imageAdapter.setOnItemClickListener { adapter, view, position ->
            with(imageAdapter) {
                ClickNavigator(
                    view.context,
                    ImageLoader2(),
                    ItemClickEvent(getItem(position), data),
                    ImageViewRegistry()
                ).open()
            }
        }
        observeFlows()
    }

    private fun observeFlows() {
        // The dialog's own scope, so these collectors end when it is dismissed.
        lifecycleScope.launch {
            // bannerState and feedbackState are handled alike: Start shows the loading indicator,
            // Failure logs the response and dismisses loading with its info text when present,
            // Completion dismisses loading, and Empty is ignored.
            viewModel.bannerState.collect { response ->
                if (response is StartResponse) {
                    APP.eventViewModel.showLoading("loading...")
                } else if (response is SuccessResponse) {
                    // Success data must be a GameFollowBean, or this cast throws inside the
                    // collector.
                    val data = response.data as GameFollowBean
                } else if (response !is EmptyResponse) {
                    if (response is FailureResponse) {
                        LogUtils.e("请求失败 = $response ")
                        val info = response.info
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                        // A missing response code is passed as 1.
                        AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        response.exception
                    } else if (response is CompletionResponse) {
                        APP.eventViewModel.dismissLoading("loading...")
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewModel.feedbackState.collect { response ->
                if (response is StartResponse) {
                    APP.eventViewModel.showLoading("loading...")
                } else if (response is SuccessResponse) {
                    val data = response.data as GameFollowBean
                } else if (response !is EmptyResponse) {
                    if (response is FailureResponse) {
                        LogUtils.e("请求失败 = $response ")
                        val info = response.info
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                        AuthGuard.logoutIfUnauthorized(response.code ?: 1)
                        response.exception
                    } else if (response is CompletionResponse) {
                        APP.eventViewModel.dismissLoading("loading...")
                    }
                }
            }
        }

        // 不显示加载框，也不处理失败码
        lifecycleScope.launch {
            viewModel.userState.collect { response ->
                if (response is StartResponse) {
                } else if (response is SuccessResponse) {
                    // Success data must be a PlayBean, or the cast throws.
                    val data = response.data as PlayBean
                    LogUtils.d("详情页：$data")
                    val list = data.list
                    if (list != null) {
                        list.size
                    }
                } else if (response !is EmptyResponse) {
                    // Failures here still dismiss the loading indicator with their info text, but
                    // no code is sent to AuthGuard.
                    if (response is FailureResponse) {
                        LogUtils.e("请求失败 = $response ")
                        val info = response.info
                        if (info != null) {
                            APP.eventViewModel.dismissLoading(info)
                        }
                        response.exception
                    }
                }
            }
        }

    }

    private fun setupClicksAndBehavior() {
        // The ?. call skips wiring when the binding holds no statusText view.
        binding.statusText?.setOnClickListener(clickListener)
        binding.backButton.setOnClickListener(clickListener)
        binding.shareButton.setOnClickListener(clickListener)
        val currentActivity: Any = context
        if (currentActivity !is TwoMiniProgramActivity && currentActivity !is ThreeMiniProgramActivity) {
            // A peek height equal to the app screen height makes the sheet open at full height
            // instead of a partial peek.
            this.behavior.peekHeight = ScreenUtils.getAppScreenHeight()
        } else {
            this.behavior.peekHeight = ScreenUtils.getAppScreenHeight()
        }
    }

    /**
     * Property initializers run during construction, before onCreate, so this listener already
     * exists when setupClicksAndBehavior attaches it.
     */
    private val clickListener =
        View.OnClickListener { view -> onViewClick(view) }

    private fun onViewClick(view: View) {
        when (view.id) {
            R.id.back_button -> dismiss()
            R.id.share_button -> {
                // Broadcasts the game code on the event_share_link channel for whichever receiver
                // handles sharing.
                LiveEventBus.get<String>("event_share_link").broadcast(game.code, true, true)
            }
            // Builds the FavoriteClick event from the game's shence fields, sending an empty
            // string for each one that is missing.
            R.id.status_text -> {
                val map: HashMap<String, Any?> = HashMap()
                map["game_id"] = game.code
                map["game_name"] = EventTracker.getShenceGameName(game)
                map.put("category_id", game.shence?.category_id ?: "")
                map.put("group_id", game.shence?.group_id ?: "")
                map.put(
                    "group_rank_position",
                    game.shence?.group_rank_position ?: ""
                )
                map.put(
                    "category_rank_position",
                    game.shence?.category_rank_position ?: ""
                )
                map.put("search_query", game.shence?.search_query ?: "")
                // screen 0 is tagged as 横屏, and any other value, such as 1, as 竖屏.
                map.put(
                    "game_orientation",
                    if (game.screen == 0) "横屏" else "竖屏"
                )
                map.put("current_page", game.shence?.current_page ?: "")
                map.put("previous_page", game.shence?.previous_page ?: "")
                map.put("share_source", game.shence?.share_source ?: "")
                EventTracker.trackEvent("FavoriteClick", map)
                // The event is tracked first, whether or not the user is logged in, and a
                // logged-out user is then sent to LoginActivity.
                if (!AppStorage.isLoggedIn()) {
                    LoginActivity.launch(context)
                }
            }
            R.id.view_dismiss -> dismiss()
        }
        // Runs after every branch, including ids no branch matched, reporting the click to Sensors
        // auto-tracking.
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * 根据游戏数据填充各界面展示
     */
    private fun bindContent(initial: Boolean) {
        labels = game.game_type
        binding.bottomList.adapter = labelAdapter
        labelAdapter.setList(labels)

        // Cleared first so the rebuilt list holds only this game's images.
        images.clear()
        // images is one pipe-separated string, and each part's index becomes its id, so
        // "a.png|b.png" yields ImageBean(0, "a.png") and ImageBean(1, "b.png").
        game.images.split("|").forEachIndexed { index, image ->
            images.add(ImageBean(index.toLong(), image))
        }
        binding.topList.adapter = imageAdapter
        imageAdapter.setList(images)
        // Orientation 0 is DividerItemDecoration.HORIZONTAL, giving spacing between side-by-side
        // screenshots; each call adds one more decoration, and the default divider stays if the
        // drawable is not found.
        binding.topList.addItemDecoration(DividerItemDecoration(context, 0).apply {
            ContextCompat.getDrawable(context, R.drawable.divider_vertical_white6)?.let { setDrawable(it) }
        })

        binding.subtitleText.text = game.game_title
        binding.titleText.text = game.game_describe
        // INVISIBLE hides the count but keeps its space in the layout, unlike GONE.
        binding.countText.visibility = View.INVISIBLE
        com.games.yikegames.uitl.ImageLoader2.loadPlain(binding.avatarImage, game.icon)
        game.ytblink
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be set here, before setupClicksAndBehavior and initViews read it, or
        // the lateinit access throws.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.dialog_bottom_sheet2, null, false)
        setContentView(binding.root)
        // Back press and taps outside the sheet both close it.
        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // Copies the host activity's fullscreen flag onto this window so the status bar stays
        // hidden while the sheet is open.
        if (isFullscreen(context)) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Click wiring and sheet height come first, then initViews fills the lists and starts the
        // collectors.
        setupClicksAndBehavior()
        initViews()
    }

    /**
     * Returns false when no activity is given.
     */
    private fun isFullscreen(activity: Activity?): Boolean {
        // 添加空检查
        if (activity == null) {
            return false
        }
        // The infix and binds tighter than ==, so the flags are masked to the fullscreen bit
        // first; other set bits do not affect the result.
        return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == WindowManager.LayoutParams.FLAG_FULLSCREEN
    }

    /**
     * These overrides only call the superclass, so back press, dismiss listeners and show behave
     * as in BottomSheetDialog.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(listener)
    }

    override fun show() {
        super.show()
    }

}
