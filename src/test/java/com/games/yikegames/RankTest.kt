/*
 * Checks the ranking list in three places: the main screen's second tab, the tag list a ranked
 * game's tag opens, and the ranking page a home row's more link opens. Each check waits for a
 * list's adapter to fill, then compares its games with the local server's data. The games helper
 * reads any BaseQuickAdapter-backed list and keeps only GoodsBean entries whose id is neither
 * Int.MIN_VALUE nor Int.MAX_VALUE, so only real game rows are counted and ordered.
 */
package com.games.yikegames

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.gamelist.GameListFragment
import app.gamelist.RankFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.HomeGamesAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.games.yikegames.ui.mine.activity.RankActivity
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ranking tab and page: games by score a page at a time, a tag opening the games that carry it. */
@RunWith(RobolectricTestRunner::class)
class RankTest {

    @Test
    fun rankTabRanksAllGamesByScorePageByPageAndATagOpensItsGames() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch() as MainActivity
            // Tab index 1 is the ranking tab. Clicking its view selects it and attaches the
            // RankFragment read on the next line.
            main.findViewById<TabLayout>(R.id.tab_main).getTabAt(1)!!.view.performClick()
            val rank = main.supportFragmentManager.fragments.filterIsInstance<RankFragment>().first()
            val rows = rank.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            AppStart.idle(20) { games(rows).isNotEmpty() }
            // The first page holds 15 games in descending score, starting 9.7, 9.5, 9.4. The later
            // check on all 30 scores shows the second page keeps that order across the page
            // boundary.
            assertEquals(listOf(9.7, 9.5, 9.4, 9.3, 9.2), games(rows).take(5).map { it.num_score!!.toDouble() })
            assertEquals(15, games(rows).size)
            // autoLoadMore triggers the refresh layout's pull-up paging as a user would, so the
            // fragment asks for the next page and appends it.
            rank.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
            AppStart.idle(20) { games(rows).size > 15 }
            val scores = games(rows).map { it.num_score!!.toDouble() }
            assertEquals(30, scores.size)
            assertEquals(scores.sortedDescending(), scores)

            // The first game's "hot" tag opens the games marked hot.
            rows.scrollToPosition(0)
            // A scroll needs a layout pass before the first row's holder exists, hence the idle
            // before findViewHolderForAdapterPosition.
            AppStart.idle(2)
            rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_name1).performClick()
            // follow builds the activity the main screen just asked to start. The tag's games live
            // in that activity's GameListFragment.
            val tagged = AppStart.follow(shadowOf(main).nextStartedActivity) as CateListActivity
            val list = tagged.supportFragmentManager.fragments.filterIsInstance<GameListFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.refresh_page_list)
            AppStart.idle(20) { games(list).isNotEmpty() }
            assertEquals("hot", tagged.findViewById<TextView>(R.id.tv_title).text)
            assertEquals(listOf("Sky Raider", "Ninja Dash", "Zombie Siege", "Block Merge"), games(list).take(4).map { it.name })

            // A home ranking row's "more" opens the ranking page of that row's games.
            main.findViewById<TabLayout>(R.id.tab_main).getTabAt(0)!!.view.performClick()
            val home = main.findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = home.adapter as HomeGamesAdapter
            // Adapter positions count header views, so the row's index in data is shifted by
            // headerLayoutCount.
            val row = adapter.data.indexOfFirst { it.title_class == "Top charts" } + adapter.headerLayoutCount
            home.scrollToPosition(row)
            // The row's holder exists only once it has been scrolled into view, so the test waits
            // for it before clicking more.
            AppStart.idle(5) { home.findViewHolderForAdapterPosition(row) != null }
            home.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.tv_more_games).performClick()
            val page = AppStart.follow(shadowOf(main).nextStartedActivity) as RankActivity
            val ranked = (page as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<RankFragment>().first()
                .requireView().findViewById<RecyclerView>(R.id.recyclerView)
            AppStart.idle(20) { games(ranked).isNotEmpty() }
            // The ranking page is titled with the home row's title. Its games start in the same
            // order as the hot tag's list.
            assertEquals("Top charts", page.findViewById<TextView>(R.id.tv_title).text)
            assertEquals(listOf("Sky Raider", "Ninja Dash", "Zombie Siege"), games(ranked).take(3).map { it.name })
        } finally {
            server.stop()
        }
    }

    /**
     * The star projection lets one helper read the rank, tag and home lists alike.
     * filterIsInstance drops entries of any other type before the id filter.
     */
    private fun games(list: RecyclerView) =
        (list.adapter as BaseQuickAdapter<*, *>).data.filterIsInstance<GoodsBean>().filter { it.id != Int.MIN_VALUE && it.id != Int.MAX_VALUE }
}
