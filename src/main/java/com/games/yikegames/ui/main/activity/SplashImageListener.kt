package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.load.engine.GlideException
import b1.g_2
import c1.k_2
import k0.a_2
import java.io.File

class SplashImageListener(
    private val url: String,
    private val activity: MainActivity,
) : g_2<File> {

    override fun b(
        e: GlideException?,
        model: Any?,
        target: k_2<File>?,
        isFirstResource: Boolean,
    ): Boolean {
        // A failed download is only logged with its url; nothing is saved.
        LogUtils.d("开屏图下载失败", url)
        return false
    }

    override fun i(
        resource: File?,
        model: Any?,
        target: k_2<File>?,
        dataSource: a_2?,
        isFirstResource: Boolean,
    ): Boolean {

        LogUtils.d("开屏图下载成功", url)
        // A null file skips saving even though success is logged above.
        if (resource != null) {
            // Both the local path and the source url are handed to the activity.
            activity.saveSplashImageFrom(resource.absolutePath, url)
        }
        return false
    }

}
