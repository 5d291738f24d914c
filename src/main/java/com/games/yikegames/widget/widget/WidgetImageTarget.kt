/*
 * Glide target that sets a loaded bitmap into one image view of a shared RemoteViews and pushes it
 * to every instance of the given widget component. The push is posted to APP.handler rather than
 * run directly. The width is used for both sides, so the target's size is always square.
 */
package com.games.yikegames.widget.widget

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import com.bumptech.glide.request.target.AppWidgetTarget

import com.games.yikegames.base.APP

import com.bumptech.glide.request.transition.Transition

class WidgetImageTarget(
    context: Context,
    width: Int,
    remoteViews: RemoteViews,
    thisWidget: ComponentName,
    widgetViewIdsImg: Int
) :
    AppWidgetTarget(
        context,
        width,
        width,
        widgetViewIdsImg,
        remoteViews,
        thisWidget
    ) {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // 切到主线程更新小部件
        APP.handler.post { super.onResourceReady(resource, transition) }
    }
}
