/*
 * A full-screen dialog fragment overlays a running game with a capsule bar whose menu and close
 * buttons open further dialogs. initView reads the game from the arguments, locks the activity
 * orientation to match it, and starts collecting recommendation results from the view model into
 * recommendList and AppStorage. The menu button opens a reusable GameDetailMenuDialog. The close
 * button may open a recommendation dialog instead of closing, when the retain switch is on.
 * menuDialog, recommendDialog and autoShown hold the shared state across calls. dismiss() restores
 * the system bars and portrait orientation, then notifies the DismissListener.
 */
package app.gamedetail

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.viewModels
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseDialogFragment
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import app.account.PlayViewModel
import app.dialog.releaseDialog
import app.session.AppStorage
import app.util.launchInFragment
import app.network.AuthGuard
import app.gamemenu.GameDetailMenuDialog
import app.binding.GameMenuBinding
import kotlinx.coroutines.flow.FlowCollector

class GameMenuDialog : BaseDialogFragment<GameMenuBinding>() {

    private lateinit var game: GamesBean
    /**
     * Created on the first showMenuDialog call and then reused; it is never cleared back to null.
     */
    private var menuDialog: GameDetailMenuDialog? = null  // 管理主菜单 Dialog
    private var isCutoutScreen = false
    /**
     * Set when a recommendation dialog is built and reset to null by onSheetDismissed, so a
     * dismissed one is rebuilt on the next show.
     */
    private var recommendDialog: AppCompatDialog? = null
    /**
     * Set by handleClose after it opens recommendations in place of closing; onSheetDismissed
     * resets it to false.
     */
    private var autoShown: Boolean = false  // 是否已经自动弹出推荐页
    private var dismissListener: DismissListener? = null
    private val viewModel by viewModels<PlayViewModel>()
    /**
     * Seeded from AppStorage in initView and replaced whenever the rank flow delivers a non-null
     * list.
     */
    private var recommendList: List<GoodsBean> = listOf()
    private var isGameing = true
    /**
     * Read once when the fragment is constructed, so later config changes do not affect
     * handleClose.
     */
    private var retainSwitch: Boolean = AppStorage.getAppConfig().retain_switch == "1"

    companion object {
        /**
         * Stores the game under "bean", the key initView reads back, so the two must stay in step.
         */
        fun create2(game: GamesBean): GameMenuDialog {
            val args = Bundle()
            args.putSerializable("bean", game)
            val fragment = GameMenuDialog()
            fragment.arguments = args
            return fragment
        }
    }

    interface DismissListener {
        fun cancel()
    }

    fun setDismissListener(listener: DismissListener) {
        this.dismissListener = listener
    }

    override fun getLayoutId(): Int  = R.layout.layout_miniprogram_dialog

    override fun initView() {
        try {
            // If the arguments are missing or the cast throws, game stays uninitialised and the
            // next access to it fails.
            arguments?.let { bundle ->
                game = bundle.getSerializable("bean") as GamesBean
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // Portrait pads topBar by the status-bar height; landscape switches the embedded view to
        // its landscape layout.
        if (game.isPortrait) {
            BarUtils.addMarginTopEqualStatusBarHeight(binding.topBar)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            binding.landscapeView.toLandscape()
        }
        // Starts from the cached list so the menu can work before the network result arrives.
        recommendList = AppStorage.getGamePlayRecom()
        binding.capsuleMini.setOnMenuClickListener {
            EventTracker.logFirebaseSimpleEvent(APP.context,"game_menu")
            // The skip branch runs only when shouldSkipMenu returns true; it closes the menu
            // dialog and shows recommendations.
            if (shouldSkipMenu()) {
                dismissDetailDialog2()
                showRecommendDialog()
                return@setOnMenuClickListener
            }
            // Despite its name, dismissMenuDialog closes recommendDialog. It runs when
            // recommendations are showing or the list is empty.
            if (isMenuBlocked()) {
                dismissMenuDialog()
            }
            showMenuDialog()
        }
        binding.capsuleMini.setOnCloseClickListener {
            handleClose(true,true)

        }

        // Both bus observers are bound to this fragment's lifecycle, so events stop arriving once
        // it is destroyed.
        LiveEventBus.get<String>("event_close_detail_page").observe(this) {
            closeDetailPage(it)
        }

        LiveEventBus.get<String>("event_dismiss_detail_page").observe(this) {
            dismissDetailPage(it)
        }
        // The config is read again here rather than through retainSwitch.
        if (AppStorage.getAppConfig().retain_switch=="1"){
            viewModel.submitCode(game.code)
        }
        launchInFragment {
            // Loading UI and the auth logout are both turned off, so failures are only logged.
            viewModel.rankState.collect(RecommendCollector(showLoading = false, loadingText = "loading...", extra = false,reportAuth=false))
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Hiding the status bar before the base class inflates the content keeps the overlay free
        // of the bar from the start.
        hideStatusBar()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The window is only available once the dialog exists; without one, styling is skipped.
        val window = dialog?.window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    private fun closeDetailPage(from: String) {
       // The recommendation dialog is released before this fragment is dismissed.
       recommendDialog?.let { releaseDialog(it) }
       dismiss()
    }

    private fun dismissDetailPage(from: String){
        hideStatusBar()
    }

    /**
     * 返回 true → 阻断后续逻辑
     */
    fun shouldSkipMenu(): Boolean = false

    fun showMenuDialog() {
        val map: MutableMap<String, String> = HashMap()
        map["game_id"] = game.code ?: ""
        map["game_name"] = EventTracker.getShenceGameName(game)
        EventTracker.trackEvent("menu_click", map)
        val isLand = !game.isPortrait
        // The first call builds the dialog and attaches onMenuDialogDismissed. Later calls reuse
        // it only if it is hidden and swap in onDetailDialogDismissed; both just hide the status
        // bar again.
        if ( menuDialog == null) {
            val detailDialog = GameDetailMenuDialog(
                requireActivity() as AppCompatActivity, game
            )
            menuDialog = detailDialog
            detailDialog.setOnDismissListener{ dialog ->  onMenuDialogDismissed(dialog) }
            detailDialog.show()
            // Formatting runs after show() on every display. The last argument is true, so
            // landscape uses the shorter screen side as the width.
            formatDialogStyle(detailDialog, isLand, isCutoutScreen, true)

        } else if ( !menuDialog!!.isShowing) {
            menuDialog!!.setOnDismissListener { dialog -> onDetailDialogDismissed(dialog) }
            menuDialog!!.show()
            formatDialogStyle(menuDialog, isLand, isCutoutScreen, true)
        }
    }

    fun setCustomView(view: View) {
        binding.contentContainer.removeAllViews()
        binding.contentContainer.addView(view)
    }

    fun dismissMenuDialog() {
        recommendDialog?.dismiss()
    }

    fun dismissDetailDialog2() {
        menuDialog?.dismiss()
    }

    fun isMenuBlocked():Boolean{
        // Blocked means a recommendation dialog is visible, or there is nothing to recommend.
        return (recommendDialog != null && recommendDialog!!.isShowing) || (recommendList.isEmpty())
    }

    fun showRecommendDialog() {
        // The whole body is wrapped in a catch, so any exception is printed and the dialog simply
        // does not appear.
        try {
            val map: MutableMap<String, String> = HashMap()
            map["game_id"] = game.code ?: ""
            map["game_name"] = EventTracker.getShenceGameName(game)
            EventTracker.trackEvent("menu_click", map)
            EventTracker.logFirebaseSimpleEvent(APP.context,"game_menu")
            // If both the in-memory and stored lists are empty, it returns after the menu_click
            // events but before any exposure event.
            if (recommendList.isEmpty()) {
                val list = AppStorage.getGamePlayRecom()
                if (list.isEmpty()) {
                    return
                } else {
                    recommendList = list
                }
            }
            if (recommendDialog == null) {
                // Four dialog variants are chosen from orientation and API level. On API 26 and
                // above, portrait gets RecommendDialog and landscape gets RecommendDialog2; below
                // 26 both use GameDetailDialog2, with non-fullscreen fixed width in landscape.
                // None of them finishes the owning activity on exit.
                val newDialog: AppCompatDialog = if (game.isPortrait) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        RecommendDialog(
                            requireActivity() as AppCompatActivity,
                            game,
                            recommendList,
                            finishOwnerOnDismiss = false
                        )
                    } else {
                        GameDetailDialog2(
                            requireActivity() as AppCompatActivity,
                            game,
                            recommendList,
                            finishOwnerOnExit = false
                        )
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 26) {
                        RecommendDialog2(
                            requireActivity() as AppCompatActivity,
                            game,
                            recommendList,
                            closeActivityOnExit = false
                        )
                    } else {
                        GameDetailDialog2(
                            requireActivity() as AppCompatActivity,
                            game,
                            recommendList,
                            fullscreen = false,
                            fixedWith = true,
                            finishOwnerOnExit = false
                        )
                    }
                }
                recommendDialog = newDialog
                // Clearing the reference on dismissal is what lets a later call build a fresh
                // dialog with the current list.
                newDialog.setOnDismissListener{DialogInterface -> onSheetDismissed(DialogInterface)}
                if (recommendDialog != null) {
                    hideStatusBar()
                }
                recommendDialog?.show()
            } else if (!recommendDialog!!.isShowing) {
                if (recommendDialog != null) {
                    hideStatusBar()
                }
                recommendDialog?.show()
            }
            // The target-game fields are left blank; only the current game is reported as the
            // previous game, with 0 defaults for the numeric fields.
            val mapData: MutableMap<String, Any?> = HashMap()
            mapData["card_id"] = ""
            mapData["game_id"] = ""
            mapData["game_name"] = ""   //游戏名称
            mapData["game_position"] = ""
            mapData["prev_game_id"] = game.code
            mapData["prev_game_name"] = EventTracker.getShenceGameName(game)
            mapData["current_page"] = game.shence?.current_page ?: ""
            mapData["previous_page"] = game.shence?.previous_page ?: ""
            mapData["channel"] = game.shence?.channel ?: ""
            mapData["tab_name"] = game.shence?.tab_name ?: ""
            mapData["category_number"] = game.shence?.category_number ?: 0
            mapData["group_number"] = game.shence?.group_number ?: 0
            EventTracker.trackEvent("RecommendationGameExposure", mapData)
            LogUtils.e("Game 推荐页曝光..", mapData.toString())
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun onSheetDismissed(di: DialogInterface){
        recommendDialog = null
        autoShown = false

    }

    /**
     * Returns true only when it opened recommendations instead of closing. Example: retain on,
     * load finished, list non-empty and nothing showing: the first call shows recommendations and
     * sets autoShown. A second call while they are still open sees isMenuBlocked, clears autoShown
     * and dismisses.
     */
    fun handleClose(isFromMenu:Boolean,isLoadFinished:Boolean):Boolean{
        if (isFromMenu) {
            //页面菜单关闭曝光
            val map: MutableMap<String, String> = HashMap()
            map["game_id"] = game.code ?: ""
            map["game_name"] = EventTracker.getShenceGameName(game)
            // The type reports whether the close came during play or during loading.
            if (isGameing) {
                map["type"] = "gameing"
            } else {
                map["type"] = "loading"
            }
            EventTracker.trackEvent("menu_close_click", map)
        }

        if(retainSwitch && isLoadFinished){  //控制开关是否打开
            // Also requires isGameing, so closing while in the loading state dismisses directly.
            if (!isMenuBlocked() && !autoShown&&isGameing){
                showRecommendDialog()
                autoShown = true
                return true
            } else {
                autoShown = false
                dismiss()
                return false
            }
        }else{
            dismiss()
            return false
        }
    }



    private fun onMenuDialogDismissed(di: DialogInterface) {
        hideStatusBar()
    }

    private fun onDetailDialogDismissed(di: DialogInterface) {
        hideStatusBar()
    }

    override fun dismiss() {
        // After dismissing, the system bars are shown again, ImmersionBar state is reset, and the
        // activity is forced back to portrait whatever the game used. The listener is called last,
        // so it sees the restored state.
        super .dismiss()
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).hideBar(BarHide.FLAG_SHOW_BAR).reset().init()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        dismissListener?.cancel()
    }

    /**
     * Maps each BaseResponse of the rank flow to UI or storage work. showLoading and reportAuth
     * gate the loading overlay and the logout check.
     */
    private inner class RecommendCollector(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val extra: Boolean,
        private val reportAuth: Boolean
    ) : FlowCollector<BaseResponse> {
        override suspend fun emit(value: BaseResponse) {
            when (value) {
                is StartResponse -> {
                    if (showLoading) APP.eventViewModel.showLoading(loadingText)
                }

                is CompletionResponse -> {
                    if (showLoading) APP.eventViewModel.dismissLoading(loadingText)
                }

                is SuccessResponse -> {
                    // Throws ClassCastException if a success carries another type. A null list
                    // leaves both the field and the stored copy unchanged.
                    val data = value.data as RecommBean
                    LogUtils.d("弹窗推荐获取成功！")
                    data.list?.let {
                        recommendList = it
                        AppStorage.saveGamePlayRecom(it)
                    }
                }

                is FailureResponse -> {
                    LogUtils.e("请求失败 = $value ")
                    // The loading overlay is dismissed keyed by the failure's info text, not by
                    // loadingText.
                    value.info?.let { APP.eventViewModel.dismissLoading(it) }
                    // When the code is null, 1 is passed to the unauthorised check.
                    if (reportAuth) { AuthGuard.logoutIfUnauthorized(value.code ?: 1) }
                    LogUtils.e("弹窗推荐获取失败！", value.exception.errorMessage(),value.exception.cause)
                }

                else -> {

                }
            }
        }
    }


    //僅設置寬度與位置
    private fun formatDialogStyle(
        sheetDialog: AppCompatDialog?,
        isLand: Boolean,
        isCutout: Boolean,
        isFromShare: Boolean
    ) {
        // Only width, gravity and the layout are changed; height is always MATCH_PARENT.
        LogUtils.d(
            "formatDialogStyle:",
            ScreenUtils.getAppScreenWidth(),
            ScreenUtils.getAppScreenHeight()
        )
        val attr = if ((sheetDialog != null) && (sheetDialog.window != null)) {
            sheetDialog.window?.attributes
        } else {
            null
        }
        // The width starts as the app screen width, and landscape narrows it to the shorter side.
        // Example: a 2400×1080 landscape screen gives 1080, centred at the bottom.
        attr?.width = ScreenUtils.getAppScreenWidth()
        if (isLand && attr != null) {
            attr.width = Math.min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth())
        }
        attr?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        sheetDialog?.window?.attributes = attr
        val statusBarHeight = getStatusBarHeight(requireActivity())
        val screenHeight: Int = ScreenUtils.getAppScreenHeight() + statusBarHeight
        val minScreenWh =
            if (isLand) Math.min(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth()) else ViewGroup.LayoutParams.MATCH_PARENT
        val maxScreenWh =
            if (isLand) Math.max(ScreenUtils.getAppScreenHeight(), ScreenUtils.getAppScreenWidth()) else ViewGroup.LayoutParams.MATCH_PARENT
        // In landscape, isFromShare picks the shorter side (1080 in the example) over the longer
        // (2400). Portrait passes MATCH_PARENT, because minScreenWh is MATCH_PARENT there.
        if (isLand) {
            if (isFromShare) {
                sheetDialog?.window?.setLayout(minScreenWh, ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                sheetDialog?.window?.setLayout(maxScreenWh, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        } else {
            sheetDialog?.window?.setLayout(minScreenWh, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        // Looks up the platform's status_bar_height dimension; getIdentifier returns 0 when it is
        // absent, which gives a height of 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    private fun hideStatusBar(){
        // Hides only the status bar with dark icons; dismiss() later undoes this with
        // FLAG_SHOW_BAR and reset().
        ImmersionBar.with(this)
            .statusBarDarkFont(true, 0.2f)
            .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            .init()
    }



}
