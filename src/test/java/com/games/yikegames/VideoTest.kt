/*
 * Opens the video tab, index 2, and checks the feed against the local server for both video
 * sources the config can name. With source 1 the first page holds 20 videos, and scrolling on
 * appends 20 more. With source 0 the config text is rewritten before launch, and the page is
 * filled from 20 separate next requests. Requests are counted from the server's request log.
 */
package com.games.yikegames

import androidx.recyclerview.widget.RecyclerView
import app.gamelist.VideoFeedFragment
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.video.CustomPlayVideoPlayer
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The video tab: the server's videos in the feed, and the next ones appended when paging on. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Test
    fun videoTabShowsTheServersVideosAndPagingAppendsTheNextOnes() {
        val server = AppStart.server()
        try {
            val screen = AppStart.launch() as MainActivity
            val tabs = screen.findViewById<TabLayout>(R.id.tab_main)
            tabs.getTabAt(2)!!.view.performClick()
            val feed = screen.supportFragmentManager.fragments.filterIsInstance<VideoFeedFragment>().single()
            val list = feed.requireView().findViewById<RecyclerView>(R.id.listItemRecycler)
            // Each video is named by its URL's last path segment without .mp4. sky-raider appears
            // both first and sixth in the first page.
            AppStart.idle(100) { list.adapter?.itemCount == 20 }
            assertEquals(listOf("sky-raider", "ninja-dash", "block-merge", "turbo-drift", "jewel-link", "sky-raider"),
                feed.videoList.take(6).map { it.url.substringAfterLast('/').removeSuffix(".mp4") })
            // The player's tag holds the full address: API_BASE_URL joined to video/file/ and the
            // video's name.
            assertEquals(BuildConfig.API_BASE_URL + "video/file/sky-raider.mp4",
                list.getChildAt(0).findViewById<CustomPlayVideoPlayer>(R.id.videoPlayer).tag)

            // Scrolling towards position 12 of 20 is enough to make the feed page on.
            list.smoothScrollToPosition(12)
            AppStart.idle(100) { list.adapter?.itemCount == 40 }
            assertEquals(40, list.adapter!!.itemCount)
            // There is one video/source1 request per video, so two pages give 40.
            assertEquals(40, server.requests().count { it == "video/source1" })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theOtherSourceFillsAPageOfTwentyFromTheAddressItIsHanded() {
        val server = AppStart.server()
        try {
            val config = java.io.File(System.getProperty("stubs.dir"), "server/data/config.json").readText()
            // The replace matches the exact text, including the space after the colon. Only then
            // does the launch read source 0 instead of 1.
            server.data().replace("config.json", config.replace("\"source\": \"1\"", "\"source\": \"0\""))
            val screen = AppStart.launch() as MainActivity
            screen.findViewById<TabLayout>(R.id.tab_main).getTabAt(2)!!.view.performClick()
            val feed = screen.supportFragmentManager.fragments.filterIsInstance<VideoFeedFragment>().single()
            AppStart.idle(100) { server.requests().count { it == "video/source0/next" } == 20 }
            // A short extra wait lets the last answer reach the list before its size is read.
            AppStart.idle(10)
            assertEquals(20, feed.videoList.size)
            assertEquals(20, server.requests().count { it == "video/source0/next" })
        } finally {
            server.stop()
        }
    }
}
