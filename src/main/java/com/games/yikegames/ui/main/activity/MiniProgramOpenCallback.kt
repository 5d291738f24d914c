/*
 * Reports the outcome of opening a mini program: both results are logged, and error code 10007
 * also shows a long toast asking for the correct applet game.
 */
package com.games.yikegames.ui.main.activity

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class MiniProgramOpenCallback : FinSimpleCallback<String>() {
    override fun onSuccess(value: String?) {
        LogUtils.d("打开小程序成功")
    }

    override fun onError(code: Int,message: String?) {
        LogUtils.d("打开小程序失败 code:$code onError:$message")
        if (code == 10007){
            ToastUtils.showLong("Please select the correct applet game to test")
        }
    }
}
