/*
 * Shows a cross-promotion dialog over a game detail screen, with the current game's icon and up to
 * eight recommended goods that report tracking when tapped. onCreate sets up the window and
 * inflates the binding, and only then do bindActions and bindGoods wire the views. Exit, item and
 * add-to-desktop actions reach the rest of the app by posting LiveEventBus events.
 * finishOwnerOnDismiss decides whether leaving also finishes the host activity, and fullScreen
 * switches some events to cross-process posting.
 */
package app.gamedetail

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.databinding.DataBindingUtil
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.games.yikegames.R
import com.games.yikegames.logic.model.AdObject
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.ShenceDetailBean
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.ImageLoader2
import com.jeremyliao.liveeventbus.LiveEventBus
import app.binding.DialogRecommendBinding
import app.config.WebNavigator
import app.session.AppStorage
import app.session.GameCache
import app.util.TopOnAdManager
import app.screen.DensityUtils
import org.json.JSONObject

/**
 * 交叉推荐对话框
 */
class RecommendDialog(
    context: AppCompatActivity,
    private val game: GamesBean,
    private val hotList: List<GoodsBean>,
    private val fullScreen: Boolean = false,
    private val finishOwnerOnDismiss: Boolean = true
) : AppCompatDialog(context) {
    /**
     * Assigned in onCreate; bindGoods and bindActions read it, so calling either before inflation
     * would throw on the unset lateinit.
     */
    private lateinit var binding: DialogRecommendBinding
    /** 上下文 */
    private val ownerActivity: AppCompatActivity = context
    /** 推荐商品 */
    private val showGoods = hotList

    /** 列表数据绑定 */
    private fun bindGoods() {
        val totalItem = mutableListOf(binding.tvRecomName1, binding.tvRecomName2, binding.tvRecomName3, binding.tvRecomName4, binding.tvRecomName5, binding.tvRecomName6, binding.tvRecomName7, binding.tvRecomName8)
        val totalIcon = mutableListOf(binding.ivRecomGoods1, binding.ivRecomGoods2, binding.ivRecomGoods3, binding.ivRecomGoods4, binding.ivRecomGoods5, binding.ivRecomGoods6, binding.ivRecomGoods7, binding.ivRecomGoods8)
        // Every slot starts INVISIBLE rather than GONE, so unused slots keep their layout space;
        // with three goods, slots 4 to 8 stay blank.
        for (f in totalIcon){
            f.visibility = View.INVISIBLE
        }
        for (f in totalItem){
            f.visibility = View.INVISIBLE
        }
        // minOf keeps the index inside both the goods list and the eight slots: ten goods fill
        // eight slots, and an empty list leaves all slots hidden.
        for (i in 0 until minOf(showGoods.size, totalIcon.size)) {
            totalIcon[i].visibility = View.VISIBLE
            totalItem[i].visibility = View.VISIBLE
            val pic = totalIcon[i]
            ImageLoader2.loadRoundedCorners(pic, showGoods[i].logo, DensityUtils.dp2px(context, 6))
            totalItem[i].text = showGoods[i].name
            // The click first closes the dialog, the detail page and optionally the owner, then
            // attaches page-context parameters to the captured item and reports it.
            totalIcon[i].setOnClickListener {
                dismiss()
                LiveEventBus.get<String>("event_close_detail_page").post("")
                if (finishOwnerOnDismiss) {
                    ownerActivity?.finish()
                }
                val bean = showGoods[i]
                bean.shenceParams = ShenceDetailBean(
                    recomPageClickitem = bean.name_en,
                    currentPage = "recommendpage", allowLeavePageType = "exit_window", previousPage = "gamedetailpage")
                EventTracker.trackRedeemClick(bean, stayType = "game")
                GoodsClickReporter.reportClick(bean)
            }
        }
    }

    /**
     * 绑定视图交互事件
     */
    private fun bindActions() {
        ImageLoader2.loadRoundedCorners(binding.ivRecomIcon, game.icon, DensityUtils.dp2px(context, 6))
        binding.recomExit.setOnClickListener {
            EventTracker.trackRedeemClick(null, stayType = "exit")
            // When an ad is due, the dialog and its host close before the interstitial is
            // requested with the owner activity; otherwise it only closes.
            if (AppStorage.isTriggerAdDue()) {
                closeDialog()
                TopOnAdManager.showInterstitial(ownerActivity, "", "recomClose", AdCloseCallback())
            } else {
                closeDialog()
            }
        }

        // Unlike exit, close posts a different event and dismisses without finishing the owner
        // activity or checking for an ad.
        binding.recomClose.setOnClickListener {
            EventTracker.trackRedeemClick(null, stayType = "close")
            LiveEventBus.get<String>("event_dismiss_detail_page").post("")
            dismiss()
        }

        
        // The add-to-desktop row is shown only on API 26 (Android O) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.rlRecomCancel.visibility = View.VISIBLE
        } else {
            binding.rlRecomCancel.visibility = View.GONE
        }
        binding.rlRecomCancel.setOnClickListener {
            // Login opens only when GameCache reports desktop showing is off; tracking, the event
            // post and dismissal run either way.
            if (!GameCache.isShowDesktop()) {
                WebNavigator.openLogin(ownerActivity)
            }
            EventTracker.trackRedeemClick(null, stayType = "add")
            // In fullScreen mode the game goes to other processes under a separate event name;
            // otherwise it is posted in-process to the desktop event.
            if(fullScreen) LiveEventBus.get<GamesBean>("event_mini_menu_adddesktop").postAcrossProcess(game) else LiveEventBus.get<GamesBean>("event_game_desktop").post(game)
            dismiss()
        }
    }
    /**
     * 关闭交叉推荐弹窗
     */
    private fun closeDialog() {
        // Exit path shared by both ad branches: post the close event, dismiss, optionally finish
        // the owner, and in fullScreen mode tell other processes to exit.
        LiveEventBus.get<String>("event_close_detail_page").post("")
        dismiss()
        if (finishOwnerOnDismiss) {
            ownerActivity?.finish()
        }
        if(fullScreen)  LiveEventBus.get<String>("event_mini_menu_exit").postAcrossProcess("")

    }
    /**
     * 生命周期方法
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature has to be requested before setContentView below, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Together these flags let touches outside the dialog pass to windows behind it while
        // still delivering ACTION_OUTSIDE to the dialog, which onTouchEvent consumes.
        window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_recom, null, false)
        setContentView(binding.root)

        // Fullscreen sizes the window to the screen's pixel dimensions from ScreenUtils; otherwise
        // it matches its parent; both get a transparent background.
        if(fullScreen){
            window?.setLayout(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }else{
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window ?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // Apply fullscreen flags if the dialog's owner activity is fullscreen.
        val parentActivity: Activity? = getOwnerActivity()
        if (hasFullscreenFlag(parentActivity)) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        bindActions()
        bindGoods()
        // Show tracking gets the whole hotList, including any items beyond the eight displayed.
        EventTracker.trackRedeemShow(hotList, false)
    }

    /**
     * Returning true for ACTION_OUTSIDE keeps that event from the base Dialog handling, so watched
     * outside touches do not go through its cancel-on-outside path.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun hasFullscreenFlag(activity: Activity?): Boolean {
        if (activity == null) return false
        val attrs = activity.window.attributes
        // Masks the activity's window flags; true only when FLAG_FULLSCREEN is set, and false for
        // a null activity.
        return (attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
    }
    /**
     * 广告回调
     */
    class AdCloseCallback : TopOnAdManager.InterstitialCallback {
        /**
         * Every callback except onInterstitialAdClose is empty, and closing only writes a debug
         * log.
         */
        override fun onInterstitialAdClicked() {
        }
        override fun onAdLoadFailed(code: Int, message: String) {
        }

        override fun onAdLoaded(code: Int, message: String) {
        }
        override fun onInterstitialAdShow(message: JSONObject) {
        }
        override fun onInterstitialAdClose(adObject: AdObject) {
            LogUtils.d("Interstitial onAdClose")
        }

        override fun onInterstitialAdVideoError() {
        }
    }

}
