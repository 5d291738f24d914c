package com.games.yikegames.widget.widget

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews

import c1.a_2

import com.games.yikegames.base.APP

import d1.b_2

/**
 * One width is passed in both size positions, so the 188 dp cover gets 188 twice.
 */
class WidgetImageTarget(
    context: Context,
    width: Int,
    remoteViews: RemoteViews,
    thisWidget: ComponentName,
    widgetViewIdsImg: Int
) :
    a_2(
        context,
        width,
        width,
        widgetViewIdsImg,
        remoteViews,
        thisWidget
    ) {
    override fun b(resource: Bitmap, transition: b_2?) {
        // 切到主线程更新小部件
        APP.handler.post { super.b(resource, transition) }
    }
}
