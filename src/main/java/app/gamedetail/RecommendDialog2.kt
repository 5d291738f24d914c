/*
 * Shows a full-window recommendation dialog over a game screen and routes each exit choice through
 * event posts, analytics and, optionally, an interstitial ad. onCreate inflates the binding, sizes
 * the window, then calls bindListeners and bindRecommendItems, which both depend on that binding
 * being set first. The exit, close and add-to-desktop buttons and up to eight goods slots each
 * dismiss the dialog and post a LiveEventBus event. Exit and goods taps also finish the host
 * activity when closeActivityOnExit is set. isMiniMenu switches the window sizing and sends some
 * events across processes instead of locally.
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
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import app.binding.RecommendBinding
import app.config.WebNavigator
import app.screen.DensityUtils
import app.session.AppStorage
import app.session.GameCache
import app.util.TopOnAdManager
import org.json.JSONObject

/**
 * The constructor takes an AppCompatActivity rather than a plain Context so that the same object
 * can be finished and handed to the ad manager and the web navigator.
 */
class RecommendDialog2(
    context: AppCompatActivity,
    private val game: GamesBean,
    private val hotList: List<GoodsBean>,
    private val isMiniMenu: Boolean = false,
    private val closeActivityOnExit: Boolean = true,
) : AppCompatDialog(context) {

    /**
     * Assigned in onCreate before any listener or item binding runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding : RecommendBinding

    /**
     * Kept with its AppCompatActivity type because the dialog's own context property is only a
     * Context.
     */
    private val activity: AppCompatActivity = context

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Together with FLAG_NOT_TOUCH_MODAL, touches outside the window go to the windows behind
        // it, and this dialog is only sent ACTION_OUTSIDE, which onTouchEvent handles.
        window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        val inflater = LayoutInflater.from(context)
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_recom_land, null, false )
        setContentView(binding.root)

        // The mini menu sizes the window to the screen's pixel width and height, while the normal
        // case uses MATCH_PARENT. Both use a transparent background so the layout supplies all
        // visible chrome.
        window?.let { win ->
            if (isMiniMenu) {
                win.setLayout(
                    ScreenUtils.getScreenWidth(),
                    ScreenUtils.getScreenHeight()
                )
                win.setBackgroundDrawableResource(android.R.color.transparent)
            } else {
                win.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                win.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }

        setCancelable(true)
        setCanceledOnTouchOutside(true)

        // 如果是全屏 Activity，确保 Dialog 也是全屏
        if (isFullscreen(activity) && window != null) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        bindListeners()
        bindRecommendItems()
        EventTracker.trackRedeemShow(hotList,false)
    }

    /**
     * Returning true for ACTION_OUTSIDE keeps that event away from the default Dialog handling,
     * even though setCanceledOnTouchOutside(true) is set above.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 拦截外部点击
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun bindListeners() {
        // 游戏图标
        ImageLoader2.loadRoundedCorners(
            binding.ivRecomIcon,
            game.icon,
            DensityUtils.dpToPx(context, 6)
        )

        // Both branches post the close event, dismiss the dialog, optionally finish the activity
        // and, for the mini menu, post across processes. The ad branch then also requests an
        // interstitial, using the activity it may just have finished.
        binding.recomExit.setOnClickListener{
            EventTracker.trackRedeemClick(null, "exit")
            if (AppStorage.isTriggerAdDue()) {
                LiveEventBus.get<String>("event_close_detail_page").post("")
                dismiss()
                if(closeActivityOnExit){
                    activity?.finish()
                }
                if(isMiniMenu){
                    LiveEventBus.get<String>("event_mini_menu_exit").postAcrossProcess("")
                }
                // Of these callbacks, only the close callback does anything, and it just logs.
                TopOnAdManager.showInterstitial(activity, "", "recomClose", object : TopOnAdManager.InterstitialCallback {
                    override fun onInterstitialAdShow(message: JSONObject) {

                    }
                    override fun onInterstitialAdClose(adObject: AdObject) {
                        LogUtils.d("Interstitial onAdClose");
                    }
                    override fun onAdLoadFailed(adExtra: Int, message: String) {

                    }
                    override fun onAdLoaded(newInt: Int, message: String) {

                    }

                    override fun onInterstitialAdVideoError() {}
                    override fun onInterstitialAdClicked() {}
                })
            }else{
                LiveEventBus.get<String>("event_close_detail_page").post("")
                dismiss()
                if(closeActivityOnExit){
                    activity?.finish()
                }
                if(isMiniMenu){
                    LiveEventBus.get<String>("event_mini_menu_exit").postAcrossProcess("")
                }
            }


            // Runs after either branch, so the click is tracked whether or not an ad was
            // requested.
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // 取消按钮
        binding.recomClose.setOnClickListener{
            EventTracker.trackRedeemClick(null, "close")
            LiveEventBus.get<String>("event_dismiss_detail_page").post("")
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // 添加到桌面按钮
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.rlRecomCancel.visibility= View.VISIBLE
        } else {
            binding.rlRecomCancel.visibility= View.GONE
        }
        binding.rlRecomCancel.setOnClickListener{
            // The login page opens when desktop display is off, but execution continues: the add
            // event is still posted and the dialog still dismissed.
            if(!GameCache.isShowDesktop()){
                WebNavigator.openLogin(activity)
            }
            EventTracker.trackRedeemClick(null, "add")
            if(isMiniMenu) {
                LiveEventBus.get<GamesBean>("event_mini_menu_adddesktop").postAcrossProcess(game)
            }else {
                LiveEventBus.get<GamesBean>("event_game_desktop").post(game)
            }
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }
    /**
     * Holds the same list reference as hotList.
     */
    private val goodsList = hotList

    /**
     * There are eight fixed slots. With three goods, slots 1–3 are filled and 4–8 stay INVISIBLE,
     * which keeps their layout space, unlike GONE. With ten goods, only the first eight are shown.
     */
    private fun bindRecommendItems() {
        val rectList = listOf(binding.tvRecomName1, binding.tvRecomName2, binding.tvRecomName3, binding.tvRecomName4, binding.tvRecomName5, binding.tvRecomName6, binding.tvRecomName7, binding.tvRecomName8)
        val imgs = listOf(binding.ivRecomGoods1, binding.ivRecomGoods2, binding.ivRecomGoods3, binding.ivRecomGoods4, binding.ivRecomGoods5, binding.ivRecomGoods6, binding.ivRecomGoods7, binding.ivRecomGoods8)
        // 先全部隐藏
        imgs.forEach { it.visibility = View.INVISIBLE }
        rectList.forEach { it.visibility = View.INVISIBLE }
        // 只显示和点击有数据的
        val count = minOf(goodsList.size, imgs.size)
        for (i in 0 until count) {
            imgs[i].visibility = View.VISIBLE
            rectList[i].visibility = View.VISIBLE
            ImageLoader2.loadRoundedCorners(
                imgs[i],
                goodsList[i].logo,
                DensityUtils.dpToPx(context, 6)
            )
            rectList[i].text= goodsList[i].name
            // The listener captures i and reads goodsList[i] when clicked. The dialog is dismissed
            // and the close event posted before any tracking runs.
            imgs[i].setOnClickListener {
                dismiss()
                LiveEventBus.get<String>("event_close_detail_page").post("")
                if(closeActivityOnExit){
                    activity?.finish()
                }
                val goods = goodsList[i]
                // This sets shenceParams on the shared GoodsBean itself, so the reporter calls
                // below and any other holder of that bean see these values.
                goods.shenceParams = ShenceDetailBean(pageTriggerSources = "recommendpage", pageDestination = "gamedetailpage", pageTitle = goods.name_en, pageTriggerStyle = "exit_window")
                EventTracker.trackRedeemClick(goods, "game")
                GoodsClickReporter.reportClick(goods)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }
    }

    /**
     * A null activity counts as not fullscreen. Otherwise the FLAG_FULLSCREEN bit is masked out of
     * the activity window's flags and compared.
     */
    private fun isFullscreen(activity: Activity?): Boolean {
        if (activity == null) return false
        val attrs = activity.window.attributes
        return (attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN
    }

}
