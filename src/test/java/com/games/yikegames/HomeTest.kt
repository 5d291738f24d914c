/*
 * Drives the home tab of the main screen against the API server replacement that AppStart.server()
 * starts, with the server stopped in each test's finally block. Each test calls launch() first,
 * which stores the feed's RecyclerView so that home and row can reach its HomeGamesAdapter. row
 * turns a group's title into an adapter position, scrolls there and waits until that row is laid
 * out before handing back its view. The tests then check the groups' data against what the rows
 * show and what their clicks start.
 */
package com.games.yikegames

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.session.AppStorage
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.main.adapter.HomeGamesAdapter
import com.games.yikegames.ui.mine.activity.CateListActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home tab's feed: its row styles, paging, the history row, a group's refresh arrow, the banner. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Set only by launch(); home, row and the tests read it afterwards, so each test must launch
     * first.
     */
    private lateinit var list: RecyclerView
    private val home get() = list.adapter as HomeGamesAdapter

    private fun launch(): MainActivity {
        val screen = AppStart.launch() as MainActivity
        list = screen.findViewById(R.id.recyclerView)
        return screen
    }

    /** The row of group [title], scrolled into view. */
    private fun row(title: String): View {
        // Adapter positions count the header views ahead of the data, so with one header the group
        // at data index 2 sits at position 3.
        val position = home.data.indexOfFirst { it.title_class == title } + home.headerLayoutCount
        list.scrollToPosition(position)
        // scrollToPosition only asks for a scroll; the holder for that position exists once a
        // layout pass has run, which the idle wait gives time for.
        AppStart.idle(3) { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Works for any BaseQuickAdapter whose items are GoodsBean; items of another type would fail
     * the cast.
     */
    private fun names(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<*, *>).data.map { (it as GoodsBean).name }

    @Test
    fun feedShowsEveryRowStyleLoadsTheNextPageAndRefreshes() {
        val server = AppStart.server()
        try {
            launch()
            // The server's first page holds 10 groups, and loading more adds 2, so the feed grows
            // from 10 to 12.
            assertEquals(10, home.data.size)
            val refresh = list.parent as SmartRefreshLayout
            refresh.autoLoadMore()
            AppStart.idle { home.data.size == 12 }
            // One view type per group in data order; getItemViewType takes adapter positions,
            // hence the header offset.
            assertEquals(listOf(2, 3, 14, 4, 2, 3, 1, 5, 11, 12, 13, 15),
                home.data.indices.map { home.getItemViewType(it + home.headerLayoutCount) })
            assertEquals(listOf("Sky Raider", "Ninja Dash", "Zombie Siege"),
                home.data.first { it.title_class == "Top charts" }.list.map { it.name })
            val hot = home.data[0].list.map { it.name }
            // Groups with rule "4" are left out of the title check.
            for (group in home.data.filter { it.rule != "4" }) {
                assertEquals(group.title_class, row(group.title_class).findViewById<TextView>(R.id.tv_class_title).text.toString())
            }
            // Rows of one style reuse each other's views; each group keeps its own games.
            assertEquals(hot, names(row("Hot games").findViewById(R.id.rv_games)))
            AppStart.idle(5)
            // A refresh reloads only the first page, so the feed drops from 12 back to 10 groups.
            refresh.autoRefresh()
            AppStart.idle { home.data.size == 10 }
            assertEquals(10, home.data.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun historyRowShowsThePlayRecordsAndDeletesOneInEditMode() {
        // g003 is recorded before g001, yet the row lists Sky Raider first: the latest play leads.
        AppStorage.addPlayRecord(GoodsBean(code = "g003", name = "Tank Storm"))
        AppStorage.addPlayRecord(GoodsBean(code = "g001", name = "Sky Raider"))
        val server = AppStart.server()
        try {
            launch()
            var games = row("My games").findViewById<RecyclerView>(R.id.rv_games)
            assertEquals(listOf("Sky Raider", "Tank Storm"), names(games))
            val edit = row("My games").findViewById<TextView>(R.id.tv_edit)
            // Edit mode switches the button to "Cancel" and shows a delete icon on each game.
            edit.performClick()
            assertEquals("Cancel", edit.text.toString())
            AppStart.idle(3)
            val delete = games.getChildAt(0).findViewById<View>(R.id.ivDelete)
            assertEquals(View.VISIBLE, delete.visibility)
            delete.performClick()
            AppStart.idle(3)
            // The row is looked up again after the delete rather than reusing the earlier list
            // reference.
            games = row("My games").findViewById(R.id.rv_games)
            assertEquals(listOf("Tank Storm"), names(games))
            // The delete reaches the stored play records too, not only the row's list.
            assertEquals(listOf("g003"), AppStorage.getPlayRecordList().map { it.code })
        } finally {
            server.stop()
        }
    }

    @Test
    fun groupArrowBringsTheGroupsNextGamesThenStartsOver() {
        val server = AppStart.server()
        try {
            launch()
            val first = home.data.first { it.title_class == "New arrivals" }.list.map { it.name }
            // The first arrow click brings a next batch of 2 games; the second brings back the
            // original 6, so the group starts over.
            row("New arrivals").findViewById<View>(R.id.iv_more).performClick()
            AppStart.idle { home.data.first { it.title_class == "New arrivals" }.list.size == 2 }
            assertEquals(listOf("Fruit Pop", "Cake Shop"),
                names(row("New arrivals").findViewById(R.id.rv_home_list)))
            row("New arrivals").findViewById<View>(R.id.iv_more).performClick()
            AppStart.idle { home.data.first { it.title_class == "New arrivals" }.list.size == 6 }
            assertEquals(first, names(row("New arrivals").findViewById(R.id.rv_home_list)))
        } finally {
            server.stop()
        }
    }

    @Test
    fun moreGamesOpensTheGroupsWholeList() {
        val server = AppStart.server()
        try {
            launch()
            // The whole list has 12 games and begins with the ones the row already shows.
            val shown = home.data[0].list.map { it.name }
            row("Hot games").findViewById<View>(R.id.tv_more_games).performClick()
            val more = AppStart.follow(AppStart.nextStarted()) as CateListActivity
            val games = more.findViewById<RecyclerView>(R.id.refresh_page_list)
            AppStart.idle { games.adapter!!.itemCount > 0 }
            assertEquals(12, names(games).size)
            assertEquals(shown, names(games).take(shown.size))
        } finally {
            server.stop()
        }
    }

    /** The page of [banner] on screen, once it is there (the banners come with their own request). */
    private fun page(banner: com.youth.banner.Banner<*, *>): View {
        // The Banner's ViewPager2 keeps its pages in a RecyclerView, its first child; the current
        // page is found by currentItem.
        val pages = banner.viewPager2.getChildAt(0) as RecyclerView
        AppStart.idle(3) { pages.findViewHolderForAdapterPosition(banner.currentItem) != null }
        return pages.findViewHolderForAdapterPosition(banner.currentItem)!!.itemView
    }

    @Test
    fun bannersOpenTheGameOrTheTabTheirLinksName() {
        val server = AppStart.server()
        try {
            val screen = launch()
            // The banner header comes only after its own request answers, so the test waits for it
            // first.
            AppStart.idle(0) { home.headerLayout?.findViewById<View>(R.id.banner) != null }
            val banner = home.headerLayout!!.findViewById<com.youth.banner.Banner<*, *>>(R.id.banner)
            page(banner).performClick()
            val detail = AppStart.nextStarted()
            assertEquals(DetailMiddleActivity::class.java.name, detail.component!!.className)
            assertEquals("g013", (detail.getSerializableExtra("bean") as GoodsBean).code)
            // Without smooth scrolling the next page is current at once, so page() finds it
            // straight away.
            banner.setCurrentItem(banner.currentItem + 1, false)
            page(banner).performClick()
            // The second banner's link names a tab, so the main pager moves to tab 2 and no
            // activity starts.
            assertEquals(2, screen.findViewById<ViewPager>(R.id.vp_main).currentItem)
        } finally {
            server.stop()
        }
    }

    @Test
    fun categoryPagerOpensTheCategoryOrTheVideoTab() {
        val server = AppStart.server()
        try {
            val screen = launch()
            // The video tile follows the server's config, before or after the first page.
            AppStart.idle(10) { home.data.any { it.rule == "4" && it.list.any { g -> g.id == 0x7FFFFFFE } } }
            val chips = page(row("Categories").findViewById(R.id.banner)).findViewById<RecyclerView>(R.id.recycler_view)
            AppStart.idle(3)
            // That chip sits second, between categories 1 and 2.
            assertEquals(listOf(1, 0x7FFFFFFE, 2), (chips.adapter as BaseQuickAdapter<*, *>).data.take(3).map { (it as GoodsBean).id })
            // The third chip is category 2, and its intent carries cate_id 2.
            chips.getChildAt(2).performClick()
            val cate = AppStart.nextStarted()
            assertEquals(CateListActivity::class.java.name, cate.component!!.className)
            assertEquals(2, cate.getIntExtra("cate_id", 0))
            // The config's chip starts no activity; it switches the main pager to tab 2.
            chips.getChildAt(1).performClick()
            AppStart.idle(3)
            assertEquals(2, screen.findViewById<ViewPager>(R.id.vp_main).currentItem)
        } finally {
            server.stop()
        }
    }
}
