/*
 * Watches Glide's download of a splash image into a file: a failure is only logged, while a ready
 * file has its absolute path passed together with the source url to the activity's
 * saveSplashImageFrom. Both callbacks return false, which leaves Glide to carry on with its normal
 * target handling.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File

class SplashImageListener(
    private val url: String,
    private val activity: MainActivity,
) : RequestListener<File> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<File>,
        isFirstResource: Boolean,
    ): Boolean {
        LogUtils.d("开屏图下载失败", url)
        return false
    }

    override fun onResourceReady(
        resource: File,
        model: Any,
        target: Target<File>,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {

        LogUtils.d("开屏图下载成功", url)
        if (resource != null) {
            activity.saveSplashImageFrom(resource.absolutePath, url)
        }
        return false
    }

}
