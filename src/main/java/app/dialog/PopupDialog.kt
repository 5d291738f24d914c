/*
 * Shows a promotional popup image built from a serialized PopupBean and routes a tap on the image
 * by the bean's type field: an in-app web page, an external view intent, an event-bus post, or a
 * category or rank activity. newInstance stores the bean in the arguments, and initView reads it
 * back under the same key. While the views are set up, a collector is attached to the view model's
 * user state flow, and it clears the loading flag through the shared main-thread handler. Show and
 * click analytics events are sent around these steps.
 */
package app.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import app.account.PlayViewModel
import app.binding.PopupBinding
import app.config.WebNavigator
import app.util.launchInFragment
import com.blankj.utilcode.util.ActivityUtils
import com.games.yikegames.R
import com.games.yikegames.base.BaseDialogFragment
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PopupBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.mine.activity.RankActivity
import com.games.yikegames.ui.web.UrlWebActivity
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import java.util.HashMap

/**
 * Operation popup: shows an image and handles a click according to the popup's type.
 */
class PopupDialog : BaseDialogFragment<PopupBinding>() {
    /**
     * Set in initView from the arguments; every click handler reads it, so none may run before
     * initView.
     */
    private lateinit var popup: PopupBean
    /**
     * Cleared by ResponseCollector on failure and empty responses, and after a delay on success.
     */
    var loading: Boolean = false
    /**
     * Bound to the main looper, so the HideLoadingTask that ResponseCollector posts runs on the UI
     * thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    private val viewModel: PlayViewModel by viewModels()

    override fun getLayoutId(): Int
        = R.layout.dialog_app_popup

    override fun initView() {
        // The cast throws if the argument is missing, because a null Serializable cannot become a
        // non-null PopupBean.
        popup = arguments?.getSerializable(WebNavigator.argumentKey()) as PopupBean
        binding!!.popup = popup
        ImageLoader2.loadFitCenter(binding!!.ivPopupBg, popup.url)

        binding!!.ivPopupBg.setOnClickListener { v: View? -> this.handleConfirm(v) }
        binding!!.ivClose.setOnClickListener { v: View? -> this.handleClose(v) }

        observeResponses()
    }

    /**
     * The category carries the popup's mark id, falling back to 0 when it is null, plus the fixed
     * value "6", and is handed to the rank screen.
     */
    private fun openRankPage(popupBean: PopupBean) {
        val activity = requireActivity()
        val category = CategoryBean(null, ArrayList(), "", null, 0, false, null, null,
                null, null, popupBean.mark_id?:0, "6")
        RankActivity.start(activity, category)
    }

    /**
     * Dismisses first, then logs the click event, then routes by type; a type other than "1" to
     * "4" only dismisses and tracks.
     */
    private fun handleConfirm(v: View?) {
        dismiss()
        trackClick()
        when (popup.type) {
            "1" -> openLink(popup)
            "2" -> if ((popup.cate_id?:-1) >= 0) {
                LiveEventBus.get<Any?>("event_jump_cate")
                        .post(popup.cate_id)
            }

            "3" -> if ((popup.mark_id?:-1) >= 0) {
                val goods = ArrayList<GoodsBean>()
                val category = CategoryBean(null, goods, popup.name?:"", null, 0,
                        false, null, null, null, null,
                        popup.mark_id?:-1,
                        "5")
                CateListActivity.startWithCategory(requireActivity(), popup.name?:"", category)
            }

            "4" -> openRankPage(popup)
        }
        // Reports the view click to the analytics helper after routing.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    private fun handleClose(v: View?) {
        // Allowing state loss lets closing still work after the host's state has been saved.
        dismissAllowingStateLoss()
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Http links open in-app, or in an external view intent when the name equals "Joyshop"
     * ignoring case; other links are checked in order for a game detail path, a video path, then
     * any other scheme. A null link fails every check and does nothing, and the early return skips
     * everything when the fragment has no activity.
     */
    private fun openLink(bannerInfo: PopupBean) {
        val context = activity ?: return

        if (bannerInfo.link?.startsWith("http") == true) {
            if ("Joyshop".equals(bannerInfo.name, ignoreCase = true)) {
                try {
                    val uri = Uri.parse(bannerInfo.link)
                    ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Reads name and link from the popup field; handleConfirm passes that same object
                // as bannerInfo.
                UrlWebActivity.start(
                        context, WebBean(popup.name, popup.link))
            }
        } else {
            try {
                // Checked before the generic "://" branch, so a scheme link containing this path
                // is treated as a game detail; ".../page/detail?code=abc", for example, posts
                // "abc".
                if (bannerInfo.link?.contains("/page/detail?code=") == true) {
                    val code =
                            Uri.parse(bannerInfo.link)
                                    .getQueryParameter("code")
                    // An absent or empty code parameter posts nothing.
                    if (!TextUtils.isEmpty(code)) {
                        LiveEventBus.get<Any?>("event_jump_game").post(code)
                    }
                } else if (bannerInfo.link?.contains("/page/video") == true) {
                    val ext: MutableMap<String, String> = HashMap()
                    ext["source"] = "popup"
                    EventTracker.trackEvent(
                            "video_open", ext)
                    //视频打开事件
                    LiveEventBus.get<Any?>("event_open_video").post("")
                } else if (bannerInfo.link?.contains("://") == true) {//地址带其他跳转协议
                    try {
                        val uri = Uri.parse(bannerInfo.link)
                        ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Makes the window background transparent so only the layout's image and close button are
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = super.onCreateView(inflater, container, savedInstanceState)

        return view
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Each call to show sends one show event, after the dialog transaction has been started.
        super.show(manager, tag)
        trackShow()
    }

    /**
     * Sends the click event with no extra properties; failures are printed, not thrown, so they
     * cannot stop the routing that follows.
     */
    private fun trackClick() {
        try {
            val ext = HashMap<String, String>()
            EventTracker.trackEvent(
                    "operation_window_click",
                    ext
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun trackShow() {
        try {
            val ext = HashMap<String, String>()
            EventTracker.trackEvent(
                    "operation_window_show",
                    ext
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun observeResponses() {
        launchInFragment {
            // Loading indicator off and error checks off, so here only the loading flag and the
            // success-path click report take effect.
            viewModel.userState.collect(ResponseCollector(false, "loading...", true, false, this@PopupDialog, this@PopupDialog, this@PopupDialog))
        }
    }

    companion object {
        /**
         * Pairs with initView: the bean is stored under the same argument key that initView reads.
         */
        fun newInstance(popupBean: PopupBean): PopupDialog {
            val bundle = Bundle()
            bundle.putSerializable(WebNavigator.argumentKey(), popupBean)

            val dialog = PopupDialog()
            dialog.setArguments(bundle)
            return dialog
        }
    }
}
