/*
 * Refreshes the home-screen widget in the background. doWork fetches the widget game list from the
 * network, falling back to the stored list only when that call throws, then fetches
 * recommendations based on play history. updateWidgetApp merges the two lists and saves the result
 * through AppStorage, so RecommendWidgetProvider can rebuild from it later. It then binds up to
 * seven slots of one shared RemoteViews with click intents and Glide-loaded images. Each image
 * arrives through a WidgetImageTarget that pushes the shared views to every instance of
 * RecommendWidgetProvider, so the widget fills in slot by slot.
 */
package com.games.yikegames.widget.widget

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.bumptech.glide.request.RequestOptions

import app.network.ApiClient

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.main.activity.MainActivity

import app.session.AppStorage

/**
 * Run by WorkManager, both as the one-off request from onUpdate and as the periodic work scheduled
 * in onEnabled.
 */
class AppWidgetWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Relies on Worker.doWork running off the main thread, since both API calls use the blocking
     * execute(). Returns success even after an exception, so WorkManager never retries a failed
     * refresh; only the next scheduled run tries again.
     */
    override fun doWork(): Result {

        try {
            var widgetList: MutableList<GoodsBean>? = null
            var recommend: MutableList<GoodsBean>? = null
            try {
                // A null body or null data leaves widgetList null without reaching the fallback,
                // and the update is then skipped.
                widgetList = ApiClient.getWidgetGames().execute().body()?.data
                LogUtils.d("AppWidgetManager widgetList$widgetList")
            } catch (e: Exception) {
                e.printStackTrace()
                // The stored list is copied into a mutable list because updateWidgetApp overwrites
                // entries in place.
                widgetList = AppStorage.getGameAppWidget().toMutableList()
            }
            var gameHistory = AppStorage.getGamePlayHistory()
            if (gameHistory.isNotEmpty()) {
                // History entries are joined with commas, e.g. [12, 34] becomes "12,34". With no
                // history no request is made and recommend stays null. An exception here is not
                // caught locally, so it aborts the whole refresh through the outer catch.
                val join = gameHistory.joinToString(separator = ",")
                val executeRecommend = ApiClient.getRecommendGames(join, "0").execute()
                val normalBodyResult = executeRecommend.body()
                if (normalBodyResult != null) {
                    recommend = normalBodyResult.data?.list
                }
            }
            if (widgetList != null) {
                LogUtils.d(widgetList)
                // An empty list leaves the widget as it was and saves nothing.
                if (widgetList.size > 0) {
                    updateWidgetApp(APP.context, widgetList, recommend)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Result.success()
    }

    /**
     * Mutates both lists in place: recommendations already shown in the widget are removed, and
     * the first two remaining ones overwrite indexes 2 and 3 of the widget list. Example: widget
     * codes [A,B,C,D,E] with recommendations [C,F,G] leave recommendations [F,G] and a widget list
     * of [A,B,F,G,E].
     */
    private fun updateWidgetApp(
        context: Context,
        fetchAppWidgetList: MutableList<GoodsBean>,
        recommendList: MutableList<GoodsBean>?
    ) {
        try {
            LogUtils.d("AppWidgetManager updateWidgetApp" + fetchAppWidgetList.size)
            if (recommendList != null) {
                // An explicit iterator is used because removing from a list inside a for-each loop
                // would throw ConcurrentModificationException.
                val recommendItr = recommendList.iterator()
                while (recommendItr.hasNext()) {
                    val recommend = recommendItr.next()
                    //排除已经在小部件的
                    for (widget in fetchAppWidgetList) {
                        if (widget.code == recommend.code) {
                            recommendItr.remove()
                            break
                        }
                    }
                }
                // Lists shorter than three keep their server order. Index 3 is only replaced when
                // the list has a fourth entry and a second recommendation remains.
                if (fetchAppWidgetList.size >= 3) {
                    if (recommendList.size > 0) {
                        //填入第3个
                        fetchAppWidgetList[2] = recommendList[0]
                    }
                    if (recommendList.size > 1 && fetchAppWidgetList.size > 3) {
                        //填入第4个
                        fetchAppWidgetList[3] = recommendList[1]
                    }
                }
            }
            // Saved before any image loads, so a later ACTION_PLAYING_RECOMMEND_CHANGED rebuild in
            // RecommendWidgetProvider shows this same merged list.
            AppStorage.saveGameAppWidget(fetchAppWidgetList)
            // One RemoteViews object is shared by all slots. Each image target pushes it whole, so
            // later pushes also carry the images and intents set by earlier slots.
            val views = RemoteViews(
                context.packageName,
                R.layout.layout_widget_big
            )
            val componentName = ComponentName(
                context, RecommendWidgetProvider::class.java
            )
            //以下根据数据填充组件
            var widgetViewIdsImg = arrayListOf(
                R.id.iv_widget_img_1,
                R.id.iv_widget_img_2,
                R.id.iv_widget_img_3,
                R.id.iv_widget_img_4,
                R.id.iv_widget_img_5,
                R.id.iv_widget_img_6,
                R.id.iv_widget_img_7,
            )
            var widgetViewIdsBg = arrayListOf(
                R.id.ll_widget_bg_1,
                R.id.ll_widget_bg_2,
                R.id.ll_widget_bg_3,
                R.id.ll_widget_bg_4,
                R.id.ll_widget_bg_5,
                R.id.ll_widget_bg_6,
                R.id.ll_widget_bg_7,
            )
            // At most seven slots are bound and extra items are ignored. With fewer items, the
            // remaining slots get no intent or image in these views.
            val sub = Math.min(fetchAppWidgetList.size, widgetViewIdsImg.size)
            for (i in 0 until sub) {
                val intent = Intent(context, MainActivity::class.java)
                // The link takes priority over the code. An item with neither opens MainActivity
                // with no url extra.
                if (!TextUtils.isEmpty(fetchAppWidgetList[i].link)) {
                    intent.putExtra("url", fetchAppWidgetList[i].link)
                } else if (!TextUtils.isEmpty(fetchAppWidgetList[i].code)) {
                    intent.putExtra("url", "/page/detail?code=" + fetchAppWidgetList[i].code)
                }
                // The intents differ only in extras, which PendingIntent matching ignores, so each
                // slot uses its index as the request code to stay distinct.
                val reqCode: Int = i
                // FLAG_CANCEL_CURRENT replaces any earlier intent for this slot, so a url from a
                // previous run is not reused. FLAG_IMMUTABLE is required for apps targeting
                // Android 12 or later.
                val pi = PendingIntent.getActivity(
                    context,
                    reqCode,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(widgetViewIdsBg[i], pi)
                val roundedCorners = RoundedCorners(ConvertUtils.dp2px(8f))
                val logo = fetchAppWidgetList[i].logo
                val width = ConvertUtils.dp2px(90f)
                val height = ConvertUtils.dp2px(90f)
                var options = RequestOptions().placeholder(R.drawable.icon_default)
                    .error(R.drawable.icon_default).transform(CenterCrop(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                // Slot 0 loads the cover with FitCenter into a 188x90 dp box, which keeps the
                // whole image. The other slots load the logo with CenterCrop at 90x90 dp, which
                // crops it to fill.
                if (i == 0) {
                    // 第一个位置显示大图封面
                    val bigBg = fetchAppWidgetList[i].cover
                    options = RequestOptions().placeholder(R.drawable.icon_default)
                        .error(R.drawable.icon_default).transform(FitCenter(), roundedCorners)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                    // The catch around each slot keeps one failed request from stopping the
                    // remaining slots.
                    try {
                        // WidgetImageTarget only receives the width, so its own size is 188 dp
                        // square, but the override on this request sets the loaded size to 188x90
                        // dp.
                        Glide.with(APP.context).asBitmap().load(bigBg).apply(options)
                            .override(ConvertUtils.dp2px(188f), ConvertUtils.dp2px(90f)).into(
                                WidgetImageTarget(
                                    context, ConvertUtils.dp2px(188f), views, componentName,
                                    widgetViewIdsImg[i]
                                )
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        Glide.with(APP.context).asBitmap()
                            .load(logo).apply(options).override(width, height).into(
                                WidgetImageTarget(
                                    context, width, views, componentName, widgetViewIdsImg[i]
                                )
                            )

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
