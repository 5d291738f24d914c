/*
 * Drives the widget's lifecycle. Placing the first instance sets the stored add flag, reports an
 * AddWidgets event and schedules periodic AppWidgetWorker runs under one unique name. Each system
 * update enqueues a one-off worker run. Removing instances reports RemoveWidgets and clears the
 * flag once none remain, and disabling the widget cancels the periodic work. The custom
 * ACTION_PLAYING_RECOMMEND_CHANGED broadcast rebuilds the views from the list stored by
 * AppWidgetWorker without any network call.
 */
package com.games.yikegames.widget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.request.target.AppWidgetTarget

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.TimeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.uitl.EventTracker

import app.session.AppStorage

import app.util.DeviceIdProvider

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RecommendWidgetProvider : AppWidgetProvider() {
    private val tag = "RecommendWidgetProvider"
    /**
     * The unique-work key shared by onEnabled and onDisabled. Both must use the same value for the
     * cancel to reach the periodic work.
     */
    private val workName = "AppWidgetWorker"

    /**
     * Ignores appWidgetIds, because the worker refreshes every instance through the provider's
     * ComponentName. Each call enqueues a new one-off request, separate from the named periodic
     * work.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        try {
            LogUtils.d(tag, "AppWidgetManager onUpdate")
            val workRequest = OneTimeWorkRequest.from(AppWidgetWorker::class.java)
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called when the first instance is placed. With KEEP, periodic work already enqueued under
     * workName stays as it is, so placing the widget again does not restart its schedule.
     */
    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        //第一次放置小部件时需要作的事情
        AppStorage.saveAddWidgetFlag(true)
        LogUtils.d(tag, "AppWidgetManager onEnabled")
        if (context != null) {
            reportWidgetEvent(true,context)
            // 15 minutes is the shortest interval WorkManager allows for periodic work. Runs are
            // held back while the battery is low.
            val builder = PeriodicWorkRequest.Builder(
                AppWidgetWorker::class.java,
                15,
                TimeUnit.MINUTES // 注意时间单位，这个枚举值可以以分钟为单位表示15分钟
            ).setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            val build = builder.build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, build)
        }
    }

    /**
     * Reads the device fields and timestamp on the calling thread, then continues the GAID lookup
     * and the send on a new single-thread executor.
     */
    private fun reportWidgetEvent(isAdd: Boolean,context: Context) {
        try {
            val shenceParams: MutableMap<String, Any> = HashMap()
            // Every "#end" occurrence is removed, e.g. "abc#end" becomes "abc".
            val tracker = AppStorage.getPromoter().replace("#end", "")
            val androidID: String = DeviceUtils.getUniqueDeviceId()
            val deviceModel: String = DeviceUtils.getModel()
            // Milliseconds are converted to whole seconds, e.g. 1700000000123 becomes 1700000000.
            val time_stamp: Long = TimeUtils.getNowMills() / 1000
            shenceParams["code"] = tracker
            shenceParams["time"] = time_stamp
            shenceParams["deviceModel"] = deviceModel
            shenceParams["deviceId"] = androidID
            Executors.newSingleThreadExecutor().execute(Runnable {
                fetchGaidAndReport(
                    context,
                    shenceParams,
                    isAdd
                )
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds from the stored list rather than the network, binding slots the same way as
     * AppWidgetWorker.updateWidgetApp. onReceive ignores the returned views; each AppWidgetTarget
     * pushes them to the widget once its bitmap is ready.
     */
    private fun buildWidgetViews(context: Context, appWidgetId: Int?): RemoteViews {
        val packageName: String = context.getPackageName()
        var remoteViews = RemoteViews(packageName, R.layout.layout_widget_big)
        val fetchAppWidgetList = AppStorage.getGameAppWidget()
        var widgetViewIdsImg: ArrayList<Int> = arrayListOf(
            R.id.iv_widget_img_1,
            R.id.iv_widget_img_2,
            R.id.iv_widget_img_3,
            R.id.iv_widget_img_4,
            R.id.iv_widget_img_5,
            R.id.iv_widget_img_6,
            R.id.iv_widget_img_7,
        )
        var widgetViewIdsBg: ArrayList<Int> = arrayListOf(
            R.id.ll_widget_bg_1,
            R.id.ll_widget_bg_2,
            R.id.ll_widget_bg_3,
            R.id.ll_widget_bg_4,
            R.id.ll_widget_bg_5,
            R.id.ll_widget_bg_6,
            R.id.ll_widget_bg_7
        )
        LogUtils.d(tag, "AppWidgetManager updateWidget", fetchAppWidgetList.size)
        val sub = Math.min(fetchAppWidgetList.size, widgetViewIdsImg.size)
        for (i in 0 until sub) {
            val intent = Intent(context, MainActivity::class.java)
            if (!TextUtils.isEmpty(fetchAppWidgetList[i].link)) {
                intent.putExtra("url", fetchAppWidgetList[i].link)
            } else if (!TextUtils.isEmpty(fetchAppWidgetList[i].code)) {
                intent.putExtra("url", "/page/detail?code=" + fetchAppWidgetList[i].code)
            }
            // Each slot uses its index as the request code, as in AppWidgetWorker.
            val reqCode: Int = i
            val pi = PendingIntent.getActivity(
                context,
                reqCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            remoteViews.setOnClickPendingIntent(widgetViewIdsBg[i], pi)
            val roundedCorners = RoundedCorners(ConvertUtils.dp2px(8f))
            val logo = fetchAppWidgetList[i].logo
            var width = ConvertUtils.dp2px(90f)
            val height = ConvertUtils.dp2px(90f)
            var options = RequestOptions().placeholder(R.drawable.icon_default)
                .error(R.drawable.icon_default).transform(CenterCrop(), roundedCorners)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            // Slot 0 widens width to 188 dp so the target matches the 188x90 dp override. The
            // other slots stay at 90x90 dp.
            val requestBuilder = if (i == 0) {
                // 第一个位置显示大图封面
                val bigBg = fetchAppWidgetList[i].cover
                width = ConvertUtils.dp2px(188f)
                options = RequestOptions().placeholder(R.drawable.icon_default)
                    .error(R.drawable.icon_default).transform(FitCenter(), roundedCorners)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(APP.context).asBitmap()
                    .load(bigBg).apply(options)
                    .override(ConvertUtils.dp2px(188f), ConvertUtils.dp2px(90f))
            } else {
                Glide.with(APP.context).asBitmap()
                    .load(logo).apply(options)
                    .override(width, height)
            }
            // With an id, only that instance is updated. With null, every instance of this
            // provider is updated through its ComponentName.
            if (appWidgetId != null) {
                requestBuilder.into(
                    AppWidgetTarget(
                        context.applicationContext,
                        width,
                        height,
                        widgetViewIdsImg[i],
                        remoteViews,
                        *intArrayOf(appWidgetId)
                    )
                )
            } else {
                val componentName = ComponentName(
                    context, RecommendWidgetProvider::class.java
                )
                requestBuilder.into(
                    AppWidgetTarget(
                        context.applicationContext,
                        width,
                        height,
                        widgetViewIdsImg[i],
                        remoteViews,
                        componentName
                    )
                )
            }
        }
        return remoteViews
    }

    /**
     * Clears the add flag only when no instances remain or context is null. RemoveWidgets is
     * reported on every deletion, even while other instances are still placed.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        if (context == null || AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(context, RecommendWidgetProvider::class.java)
            ).isEmpty()
        ) {
            AppStorage.saveAddWidgetFlag(false)
        }
        context?.let { reportWidgetEvent(false,it) }
    }

    /**
     * Runs after the last instance is removed. Only the named periodic work is cancelled, not the
     * one-off requests enqueued by onUpdate.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context?.let {
            WorkManager.getInstance(it).cancelUniqueWork(workName)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super routes the standard widget broadcasts to onUpdate, onEnabled, onDeleted and
        // onDisabled, so only the custom action is handled here.
        super.onReceive(context, intent)
        val action = intent?.action
        LogUtils.d(tag, "AppWidgetManager onReceive", action)

        if (ACTION_PLAYING_RECOMMEND_CHANGED == action) {
            if (context != null) {
                buildWidgetViews(context, null)
            }
        }
    }

    companion object {
        val ACTION_PLAYING_RECOMMEND_CHANGED = "com.games.yikegames.widget.ACTION_PLAYING_RECOMMEND_CHANGED"

        /**
         * Senders use this to get the action that triggers a rebuild from stored data.
         */
        fun getUpdateAction(): String = ACTION_PLAYING_RECOMMEND_CHANGED

        /**
         * Runs on the executor thread. A null GAID makes !! throw, which the inner catch swallows,
         * so the event is sent without a gaid key. The finally block posts the event to the UI
         * thread whether or not the lookup succeeded.
         */
        private fun fetchGaidAndReport(
            context: Context,
            shenceParams: MutableMap<String, Any>,
            isAdd: Boolean
        ) {
            try {
                try {
                    val gaid = DeviceIdProvider.getGaid(context)!!
                    shenceParams["gaid"] = gaid
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                ThreadUtils.runOnUiThread(Runnable { trackWidgetEvent(isAdd, shenceParams) })
            }
        }

        /**
         * Only the event name distinguishes adding from removing; both events carry the same
         * fields.
         */
        private fun trackWidgetEvent(isAdd: Boolean, shenceParams: MutableMap<String, Any>) {
            if (isAdd) {
                EventTracker.trackEvent("AddWidgets", shenceParams)
            }else{
                EventTracker.trackEvent("RemoveWidgets", shenceParams)
            }
        }
    }

}
