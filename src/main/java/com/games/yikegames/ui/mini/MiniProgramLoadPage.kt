/*
 * Supplies the loading and failure screens shown while an applet starts. On failure it broadcasts
 * the current applet id on event_load_mini_page_failure and wires a reload button that broadcasts
 * the same id on event_reload_mini. On each update it fills in the title, a close-only capsule and
 * the icon, taking the logo from game info saved in AppStorage. For non-Unity games it then starts
 * an 18-second ProgressCountDownTimer, which reads fpbMiniLoad and this page's loading layout on
 * every tick.
 */
package com.games.yikegames.ui.mini

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.games.yikegames.R
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.uitl.FinProgressView2
import com.games.yikegames.uitl.ImageLoader2
import com.games.yikegames.widget.program.widget.Capsule
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import app.session.AppStorage
import app.util.JsonUtils

class MiniProgramLoadPage(context: Context) : IFinAppletLoadingPage(context) {

    override fun getLoadingLayoutRes(): Int {
        return R.layout.loading_mini
    }

    override fun getFailureLayoutRes(): Int {
        return R.layout.loading_mini_failure
    }

    override fun onLoadingFailure(title: String, msg: String) {
        // The id is read once and captured by the click listener, so a reload broadcasts the id
        // that was current when the failure happened.
        val currentAppletId = FinAppProcessClient.getAppletProcessApiManager().currentAppletId
        if (currentAppletId != null) {
            try {
                LiveEventBus.get<String>("event_load_mini_page_failure").postAcrossProcess(currentAppletId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The listener is attached even when the id is null; the click handler then posts nothing
        // but still reports the click.
        getFailureLayout().findViewById<View>(R.id.btn_reload)
            .setOnClickListener { v ->
                onLoadingFailureClick(currentAppletId, v)
            }
    }

    @SensorsDataInstrumented
    private fun onLoadingFailureClick(currentAppletId: String?, v: View?) {
        try {
            currentAppletId?.let {
                LiveEventBus.get<String>("event_reload_mini").postAcrossProcess(currentAppletId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Click tracking sits outside the try, so the click is reported even when posting the
        // reload event throws.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onLoadingFailure(msg: String) {
    }

    override fun onUpdate(appTitle: String, appAvatarUrl: String) {
        try {
            // This main-looper handler is shared by the icon callback and the progress timer, so
            // both update views on the main thread.
            val handler = Handler(Looper.getMainLooper())

            getLoadingLayout().findViewById<TextView>(R.id.mini_title).text = appTitle
            getLoadingLayout().findViewById<View>(R.id.loading_w_d).visibility = View.VISIBLE
            val capsule = getLoadingLayout().findViewById<Capsule>(R.id.capsule)
            capsule.setCloseOnly(true)
            // The capsule offers only a close button; the shared CloseClickAction instance
            // broadcasts the close event for the current applet.
            capsule.setOnCloseClickListener(CloseClickAction.instance)


            var isUnity = false
            // Stored game info decides both the icon source and whether progress is shown; with no
            // stored info, isUnity stays false and no icon is loaded.
            val jsonGames = AppStorage.getString("current_game_info", "")
            if (!TextUtils.isEmpty(jsonGames)) {
                val gamesBean = JsonUtils.fromJson(jsonGames, GamesBean::class.java)
                val unity = gamesBean?.isUnity
                if (gamesBean != null && unity != null) {
                    isUnity = unity
                }

                var logo = gamesBean?.logo ?: ""
                // A stored logo takes precedence; appAvatarUrl is used only when the stored game
                // has no logo.
                if (!TextUtils.isEmpty(logo)) {
                    try {
                        val imageView = getLoadingLayout().findViewById<ImageView>(R.id.mini_head_image)
                        ImageLoader2.loadFitCenter(imageView, gamesBean?.logo?:"")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    ImageLoader.get(context).load(appAvatarUrl, object : BitmapCallback {
                        override fun onLoadSuccess(bitmap: Bitmap) {
                            try {
                                val iconView =
                                    getLoadingLayout().findViewById<RoundedImageView>(R.id.mini_head_image)
                                // The bitmap callback may arrive off the main thread, and in that
                                // case it is posted to the main handler.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    iconView.setImageBitmap(bitmap)
                                } else {
                                    handler.post { setBitmapOnMain(iconView, bitmap) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onLoadFailure() {}
                    })
                }
            }

            LogUtils.d("MiniProgramLoadPage isForbidShadowDialog: $isUnity")

            // fpbMiniLoad doubles as a started flag because it is set only here, so repeated
            // onUpdate calls start at most one timer per page, and Unity games never get one. 18 *
            // 1000 gives an 18000 ms countdown that ticks every 50 ms, about 360 ticks.
            if (fpbMiniLoad == null && !isUnity) {
                fpbMiniLoad = getLoadingLayout().findViewById(R.id.fpb_mini_load)
                ProgressCountDownTimer(18 * 1000, handler, this).start()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun setBitmapOnMain(iconView: RoundedImageView, bitmap: Bitmap) {
        iconView.setImageBitmap(bitmap)
    }

    /**
     * Public so ProgressCountDownTimer can reach it; it stays null until the first onUpdate for a
     * non-Unity game.
     */
    var fpbMiniLoad: FinProgressView2? = null
}
