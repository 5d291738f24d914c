/*
 * Exercises the search screen opened from the main screen's search bar, against the local server.
 * Helpers open the screen by clicking the bar and building the started activity, read the text of
 * a list's laid-out rows, reach the results adapter, and type a key. The tests cover a hot word
 * leading to a result and its detail, pull-up paging of results, and a history that survives
 * reopening the screen and is cleared only after its dialog is confirmed.
 */
package com.games.yikegames

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogFragment
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.search.activity.SearchActivity
import com.games.yikegames.ui.search.adapter.SearchResultAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Search, opened from the main screen's search bar: hot words, results by key, paging, history. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Clicking the bar only records the intent under Robolectric; follow turns that intent into a
     * running SearchActivity.
     */
    private fun openSearch(main: MainActivity): SearchActivity {
        main.findViewById<View>(R.id.tv_main_search).performClick()
        return AppStart.follow(shadowOf(main).nextStartedActivity) as SearchActivity
    }

    /**
     * Reads only the children currently laid out and casts each to TextView. It therefore suits
     * lists whose rows are plain text views, such as the hot and history lists.
     */
    private fun SearchActivity.texts(list: Int): List<String> =
        findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() } }

    private fun SearchActivity.results() =
        findViewById<RecyclerView>(R.id.rv_search_result).adapter as SearchResultAdapter

    private fun SearchActivity.type(key: String) = findViewById<EditText>(R.id.et_search_content).setText(key)

    @Test
    fun hotWordSearchesAndThePickedResultOpensItsDetail() {
        val server = AppStart.server()
        try {
            val search = openSearch(AppStart.launch() as MainActivity)
            AppStart.idle { search.texts(R.id.rv_hot).isNotEmpty() }
            // Hot words are shown with their rank in front. The third child reads 3 Ninja, and
            // clicking it searches for the key Ninja.
            assertEquals(listOf("1 Racer", "2 Block", "3 Ninja", "4 Cat"), search.texts(R.id.rv_hot))

            search.findViewById<RecyclerView>(R.id.rv_hot).getChildAt(2).performClick()
            AppStart.idle { search.results().data.isNotEmpty() }
            assertEquals("Results for: Ninja", search.findViewById<TextView>(R.id.tv_search_key).text.toString())
            val row = search.findViewById<RecyclerView>(R.id.rv_search_result).getChildAt(0)
            assertEquals("Ninja Dash", row.findViewById<TextView>(R.id.tv_name).text.toString())

            row.performClick()
            // The detail start is read from the application's shadow, not from the search
            // activity's.
            val detail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(DetailMiddleActivity::class.java.name, detail.component?.className)
            assertEquals("g002", (detail.getSerializableExtra("bean") as GoodsBean).code)
        } finally {
            server.stop()
        }
    }

    @Test
    fun pullingUpAddsTheNextPageOfResults() {
        val server = AppStart.server()
        try {
            val search = openSearch(AppStart.launch() as MainActivity)
            // The key a matches many names: enough for a full first page of 20 and a second page
            // after it.
            search.type("a")
            search.findViewById<View>(R.id.tv_search).performClick()
            AppStart.idle { search.results().data.isNotEmpty() }
            assertEquals(20, search.results().data.size)

            search.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
            AppStart.idle(60) { search.results().data.size > 20 }
            val names = search.results().data.map { it.name.orEmpty() }
            // The appended page must bring only new names, each still containing a when case is
            // ignored.
            assertTrue(names.size > 20 && names.distinct() == names && names.all { it.contains("a", true) })
        } finally {
            server.stop()
        }
    }

    @Test
    fun historyIsKeptAcrossStartsAndClearedOnlyOnceConfirmed() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch() as MainActivity
            var search = openSearch(main)
            // Counts the list requests made so far, to show when a search actually reaches the
            // server.
            val asked = { server.requests().count { it == "game/getList" } }
            search.findViewById<View>(R.id.tv_search).performClick()
            AppStart.idle(5)
            // Searching with the field empty sends no request.
            assertEquals(0, asked())
            search.type("cat")
            // The keyboard's search action searches just like the button, and it records cat in
            // the history.
            search.findViewById<EditText>(R.id.et_search_content).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            AppStart.idle { search.results().data.isNotEmpty() }
            assertEquals(1, asked())
            search.finish()

            search = openSearch(main)
            assertEquals(listOf("cat"), search.texts(R.id.rv_history))
            // Each call clicks the delete icon and returns the dialog of the fragment tagged
            // APP_DIALOG, so the dismiss and confirm paths each start from a fresh dialog.
            val dialog = {
                search.findViewById<View>(R.id.iv_history_delete).performClick()
                AppStart.idle(3)
                (search.supportFragmentManager.findFragmentByTag("APP_DIALOG") as AppDialogFragment).dialog!!
            }
            dialog().findViewById<View>(R.id.dismissBtn).performClick()
            AppStart.idle(3)
            // Dismissing leaves the history as it was.
            assertEquals(listOf("cat"), search.texts(R.id.rv_history))
            dialog().findViewById<View>(R.id.confirmBtn).performClick()
            AppStart.idle(3)
            assertEquals(View.GONE, search.findViewById<View>(R.id.rv_history).visibility)
            search.finish()

            // A newly opened screen also hides the history title, showing the clear was stored and
            // not only shown.
            assertEquals(View.GONE, openSearch(main).findViewById<View>(R.id.layout_history_title).visibility)
        } finally {
            server.stop()
        }
    }
}
