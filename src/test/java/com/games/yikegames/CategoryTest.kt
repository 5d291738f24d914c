/*
 * Drives the home feed's category row into the category list screen under Robolectric, against the
 * stub server started first. Two local helpers read the pager's current page: page() gives the
 * shown fragment's view, and games() gives the names of the game entries in that page's list. Both
 * return null or empty rather than throwing, so the idle waits can poll them while pages load. The
 * checks build on each other: first the tabs and first page, then paging, then the style toggle on
 * the already-loaded games.
 */
package com.games.yikegames

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.session.AppStorage
import app.util.FragmentListPagerAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.HomeGamesAdapter
import com.games.yikegames.ui.main.adapter.HomeListGameAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home category row opens the category tabs: each tab's games a page at a time, as a list or a grid. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {

    @Test
    fun categoryRowOpensTheServersCategoriesWithPagedGamesAndTheStyleToggle() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch() as MainActivity
            val home = main.findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = home.adapter as HomeGamesAdapter
            // Adapter positions count header views, so the data index is shifted: data index 2
            // with one header gives adapter position 3.
            val row = adapter.data.indexOfFirst { it.rule == "4" } + adapter.headerLayoutCount
            // The row must be scrolled in and laid out, or findViewHolderForAdapterPosition
            // returns null.
            home.scrollToPosition(row)
            AppStart.idle(5)
            val puzzle = AppStart.find(home.findViewHolderForAdapterPosition(row)!!.itemView) { it is TextView && it.text == "Puzzle" }
            (puzzle!!.parent as View).performClick()

            // The started intent is turned into its activity before the screen's views can be
            // read.
            val screen = AppStart.follow(shadowOf(main).nextStartedActivity) as CateListActivity
            val tabs = screen.findViewById<TabLayout>(R.id.tab_cate_list_title)
            val pager = screen.findViewById<ViewPager>(R.id.view_pager)
            fun page() = (pager.adapter as? FragmentListPagerAdapter)?.getItem(pager.currentItem)?.view
            // Entries whose id is Int.MIN_VALUE are left out of every size and name check, and a
            // missing adapter reads as an empty list.
            fun games() = (page()?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? BaseQuickAdapter<*, *>)?.data.orEmpty()
                .filterIsInstance<GoodsBean>().filter { it.id != Int.MIN_VALUE }.map { it.name }
            // Tab 1 is Puzzle, the second of the four tabs asserted next.
            AppStart.idle(20) { tabs.selectedTabPosition == 1 && games().isNotEmpty() }
            // The tabs are the server's categories; the tapped one is open with its games.
            assertEquals(listOf("Action", "Puzzle", "Racing", "Casual"),
                (0 until tabs.tabCount).map { (tabs.getTabAt(it)!!.customView as TextView).text })
            assertEquals(1, tabs.selectedTabPosition)
            assertEquals(listOf("Block Merge", "Jewel Link", "Word Garden", "Sudoku Zen", "Color Sort", "Tile Master"), games())

            // Action holds 22 games: a page of 21, then the last one.
            tabs.getTabAt(0)!!.view.performClick()
            AppStart.idle(20) { games().size == 21 }
            assertEquals(21, games().size)
            page()!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
            // Waits for any growth past the first page; the exact count is asserted afterwards.
            AppStart.idle(20) { games().size > 21 }
            assertEquals("Last Stand", games().last())
            assertEquals(22, games().size)
            assertTrue("game/getCategories" in server.requests())

            // The style button turns the list into a grid, keeps the games and remembers the style.
            screen.findViewById<View>(R.id.iv_changeItem).performClick()
            AppStart.idle(5)
            val list = page()!!.findViewById<RecyclerView>(R.id.recyclerView)
            assertTrue(list.layoutManager is GridLayoutManager && list.adapter is HomeListGameAdapter)
            assertEquals(22, games().size)
            // The toggle must change the stored style as well as the list on screen.
            assertEquals(1, AppStorage.getPageStyle())
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop()
        }
    }
}
