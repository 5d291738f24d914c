package com.games.yikegames.ui.mine.activity

import com.blankj.utilcode.util.ToastUtils

/**
 * Posted once a new nickname is stored: confirms the change and closes the page.
 */
class NicknameSuccessRunnable(private val activity: NickNameActivity) : Runnable {
    override fun run() {
        ToastUtils.showLong("Save successfully")
        activity.finish()
    }
}

/**
 * Posted when the update answered without data; the name is stored all the same, so the page only
 * closes.
 */
class NicknameEmptyRunnable(private val activity: NickNameActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
