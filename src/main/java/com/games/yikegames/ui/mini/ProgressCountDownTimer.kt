/*
 * Countdown that ticks every 50 ms over the given total and posts a progress update to the
 * supplied handler on each tick. Each update makes the page's fpbMiniLoad visible, passes it the
 * total and remaining time, and writes the percent it reports into the tv_load_mini label. The
 * timer relies on MiniProgramLoadPage setting fpbMiniLoad before start(); while it is null, the
 * safe calls skip every update.
 */
package com.games.yikegames.ui.mini

import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.games.yikegames.R

class ProgressCountDownTimer(
    private val totalTimeInMillis: Long,
    private val handler: Handler,
    private val miniProgramLoadPage: MiniProgramLoadPage
) :
    CountDownTimer(totalTimeInMillis, 50) {

    override fun onTick(leftTimeInMillis: Long) {
        try {
            // Each tick is posted rather than run directly, so the views change on the handler's
            // looper.
            handler.post {
                updateProgress(
                    miniProgramLoadPage,
                    totalTimeInMillis,
                    leftTimeInMillis
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFinish() {
    }

    companion object {
        private fun updateProgress(
            miniProgramLoadPage: MiniProgramLoadPage,
            totalTimeInMillis: Long,
            leftTimeInMillis: Long
        ) {
            miniProgramLoadPage.fpbMiniLoad?.visibility = View.VISIBLE
            miniProgramLoadPage.fpbMiniLoad?.updateProgress(
                totalTimeInMillis,
                leftTimeInMillis
            ) { progress -> showProgressPercent(miniProgramLoadPage, progress) }
        }

        private fun showProgressPercent(
            miniProgramLoadPage: MiniProgramLoadPage,
            progress: Int
        ) {
            val tvProgress = miniProgramLoadPage.getLoadingLayout()
                .findViewById<TextView>(R.id.tv_load_mini)
            // A reported progress of 40 gives the text " (40%)", including the leading space.
            tvProgress.text = " ($progress%)"
        }
    }
}
