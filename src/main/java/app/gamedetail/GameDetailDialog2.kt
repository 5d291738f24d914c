/*
 * Shows a dialog over a host activity with a game's icon and up to eight recommended goods, and
 * turns each tap into tracking calls, dismissal and event-bus posts. onCreate inflates the layout,
 * sizes the window, then runs setupButtons and bindRecommendItems, both of which need binding to
 * be assigned first. Goods taps and the btnRecomExit path post "event_close_detail_page", dismiss,
 * and finish the host only when finishOwnerOnExit is true. The btnRecomExit path may also request
 * an interstitial when AppStorage says one is due.
 */
package app.gamedetail

import android.app.Activity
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
import app.binding.GameDetailBinding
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
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import org.json.JSONObject
import app.screen.DensityUtils
import app.session.AppStorage
import app.util.TopOnAdManager

/**
 * fullscreen chooses pixel-exact window sizing and an extra cross-process event on close,
 * fixedWith narrows the content to the shorter screen side, and finishOwnerOnExit decides whether
 * closing also finishes the host activity.
 */
class GameDetailDialog2(
    context: AppCompatActivity,
    game: GamesBean,
    hotList: List<GoodsBean>,
    fullscreen: Boolean = false,
    fixedWith: Boolean = false,
    finishOwnerOnExit: Boolean = true
) : AppCompatDialog(context) {

    /**
     * Assigned only in onCreate, so any method reaching binding earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: GameDetailBinding
    private val game = game
    private val hotList = hotList
    private val fullscreen: Boolean = fullscreen
    private val fixedWith: Boolean = fixedWith
    private val hostActivity: AppCompatActivity = context
    private var finishOwnerOnExit: Boolean = finishOwnerOnExit
    /**
     * Same list reference as hotList; the slot shown at position i always maps back to
     * goodsList[i] on click.
     */
    private val goodsList = hotList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 接收窗口外部的触摸事件，且不拦截窗口外的触摸
        window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // With FLAG_NOT_TOUCH_MODAL, outside touches go to windows behind;
        // FLAG_WATCH_OUTSIDE_TOUCH still delivers them here as ACTION_OUTSIDE, which onTouchEvent
        // consumes.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        val inflater: LayoutInflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate<GameDetailBinding>(
            inflater, R.layout.dialog_recom_low,
            null, false
        )
        setContentView(binding.root)

        val window: Window? = this.window
        if (window != null) {
            // Both branches use a transparent background and differ only in size: absolute screen
            // pixels from ScreenUtils versus MATCH_PARENT.
            if (fullscreen) {
                window.setLayout(
                    ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenHeight()
                )
                window.setBackgroundDrawableResource(android.R.color.transparent)
            } else {
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }

        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // Copies the host activity's fullscreen flag onto this window so the status bar stays
        // hidden while the dialog shows.
        if (isFullScreen(hostActivity) && window != null) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setupButtons()

        bindRecommendItems()
        // 记录推荐商品展示事件
        EventTracker.trackRedeemShow(hotList, true)
    }

    private fun bindRecommendItems() {
        val nameTextViews = arrayOf(
            binding.tvRecomName1,
            binding.tvRecomName2,
            binding.tvRecomName3,
            binding.tvRecomName4,
            binding.tvRecomName5,
            binding.tvRecomName6,
            binding.tvRecomName7,
            binding.tvRecomName8
        )
        val iconImageViews = arrayOf(
            binding.ivRecomGoods1,
            binding.ivRecomGoods2,
            binding.ivRecomGoods3,
            binding.ivRecomGoods4,
            binding.ivRecomGoods5,
            binding.ivRecomGoods6,
            binding.ivRecomGoods7,
            binding.ivRecomGoods8
        )

        // Every slot is hidden first so slots past the list's end stay INVISIBLE, keeping their
        // layout space instead of collapsing.
        for (i in iconImageViews.indices) {
            iconImageViews[i].visibility = View.INVISIBLE
        }
        for (textView in nameTextViews) {
            textView.visibility = View.INVISIBLE
        }
        // For 3 goods, slots 0 to 2 are shown and 3 to 7 stay hidden; for 10 goods only the first
        // 8 appear. An empty list leaves all slots hidden with no listeners.
        val count = minOf(goodsList.size, iconImageViews.size)
        for (i in 0 until count) {
            iconImageViews[i].visibility = View.VISIBLE
            nameTextViews[i].visibility = View.VISIBLE
            ImageLoader2.loadRoundedCorners(
                iconImageViews[i],
                goodsList[i].logo,
                DensityUtils.dp2px(context, 6)
            )
            nameTextViews[i].text = goodsList[i].name
            // The lambda captures i, so the click handler reads goodsList[i] when the tap happens.
            iconImageViews[i].setOnClickListener(
                View.OnClickListener { view ->
                    this@GameDetailDialog2.onRecommendItemClick(
                        i,
                        view
                    )
                }
            )
        }

        if (fixedWith) {
            val layoutParams = binding.layoutRecomContent.getLayoutParams()
            // Uses the shorter screen side, so both 1080x2340 and 2340x1080 give a width of 1080
            // pixels.
            layoutParams.width = ScreenUtils.getScreenWidth().coerceAtMost(ScreenUtils.getScreenHeight())
            binding.layoutRecomContent.setLayoutParams(layoutParams)
        }
    }

    /**
     * Dismisses, posts the close event and may finish the host before the tracking data is built.
     * The tracking steps need only goodsList, not the dialog's views.
     */
    private fun onRecommendItemClick(index: Int, view: View) {
        dismiss()
        LiveEventBus.get<String>("event_close_detail_page").post("")
        if (this@GameDetailDialog2.finishOwnerOnExit) {
            hostActivity.finish()
        }
        val goodsBean = goodsList[index]
        val nameEn = goodsBean.name_en
        val shenceDetailBean = ShenceDetailBean(
            last_element_type = "recommendpage",
            custom_page = "gamedetailpage",
            element_name = nameEn,
            popup_type = "exit_window"
        )
        // Set on the shared bean before the reporting calls that follow, so both receive it with
        // these parameters attached.
        goodsBean.shenceParams = shenceDetailBean
        EventTracker.trackRedeemClick(goodsBean, "game")
        GoodsClickReporter.reportClick(goodsBean)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun setupButtons() {
        ImageLoader2.loadRoundedCorners(
            binding.ivRecomIcon,
            game.icon,
            DensityUtils.dp2px(context, 6)
        )

        // The three controls differ in tracking label ("exit", "close", "continue") and in how
        // much they tear down: closeDialog, a dismiss event plus dismiss, or dismiss alone.
        binding.btnRecomExit.setOnClickListener(View.OnClickListener { view ->
            this@GameDetailDialog2.onCloseClick(
                view
            )
        })
        binding.btnRecomClose.setOnClickListener(View.OnClickListener { view ->
            this@GameDetailDialog2.onDismissClick(
                view
            )
        })
        binding.rlRecomCancel.setVisibility(View.VISIBLE)

        binding.rlRecomCancel.setOnClickListener(View.OnClickListener { view ->
            this@GameDetailDialog2.onContinueClick(
                view
            )
        })
    }

    private fun onCloseClick(view:View) {
        EventTracker.trackRedeemClick(null, "exit")

        // Both branches close the dialog; when an ad is due, the interstitial is requested only
        // after closeDialog has run.
        if (AppStorage.isTriggerAdDue()) {
            closeDialog()

            TopOnAdManager.showInterstitial(
                hostActivity, "",
                "recomClose",
                InterstitialAdListener()
            )
        } else {
            closeDialog()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Shared by the btnRecomExit path: it posts the close event before dismissing, then finishes
     * the host if configured.
     */
    private fun closeDialog() {
        LiveEventBus.get<String>("event_close_detail_page").post("")
        dismiss()
        if (finishOwnerOnExit) {
            hostActivity.finish()
        }
        // Only fullscreen dialogs post "event_mini_menu_exit", and they post it with
        // postAcrossProcess rather than post.
        if (fullscreen) {
            LiveEventBus.get<String?>("event_mini_menu_exit")
                .postAcrossProcess("")
        }
    }

    /**
     * Posts "event_dismiss_detail_page" instead of the close event and never finishes the host
     * activity.
     */
    private fun onDismissClick(view:View) {
        EventTracker.trackRedeemClick(null, "close")
        LiveEventBus.get<String>("event_dismiss_detail_page").post("")
        dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * The lightest path: it tracks the tap and dismisses, with no event-bus post and no effect on
     * the host.
     */
    private fun onContinueClick(view:View) {
        EventTracker.trackRedeemClick(null, "continue")
        dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true here means super.onTouchEvent never sees ACTION_OUTSIDE, so the base
        // cancel-on-outside handling does not act on that event.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Returns false for null; otherwise it tests the FLAG_FULLSCREEN bit in the activity window's
     * flags with a mask, ignoring all other bits.
     */
    private fun isFullScreen(activity: Activity?): Boolean {
        if (activity == null) return false
        val attrs = activity.window.attributes
        return (attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
    }

    /**
     * Only onInterstitialAdClose does anything, a debug log. It is a nested, non-inner class, so
     * it holds no reference to the dialog.
     */
    class InterstitialAdListener : TopOnAdManager.InterstitialCallback {
        override fun onAdLoaded(code: Int, msg: String) {
        }

        override fun onAdLoadFailed(code: Int, message: String) {
        }

        override fun onInterstitialAdShow(json: JSONObject) {
        }

        override fun onInterstitialAdClicked() {
        }

        override fun onInterstitialAdVideoError() {
        }

        override fun onInterstitialAdClose(adObject: AdObject) {
            LogUtils.d("Interstitial onAdClose")
        }
    }
}
