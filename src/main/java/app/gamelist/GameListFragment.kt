/*
 * Loads pages of games through PlayViewModel into a refreshable list. initView wires up the
 * adapter and the refresh and load-more gestures. initData starts one collector on codeState and
 * then requests the first page. Each success answer either replaces the rows in the shared games
 * list (on page one) or adds to them. A subclass overrides loadPage to ask for a different list
 * and reuses the collecting and paging.
 */
package app.gamelist

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.PlayViewModel
import app.binding.RefreshPageBinding
import app.util.launchInFragment
import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseFragment
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.PlayBean
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.mine.adapter.MoreListAdapter
import com.games.yikegames.uitl.GoodsClickReporter

/**
 * The games that carry one mark, a page at a time. CateListActivity shows it on its own when it is
 * opened for a mark.
 */
open class GameListFragment : BaseFragment<RefreshPageBinding>(R.layout.fragment_cate_mini) {
    /**
     * This is protected so a subclass's loadPage can send its own request through the same view
     * model.
     */
    protected val viewModel by viewModels<PlayViewModel>()
    /**
     * The adapter is built on this list, and setList is given it again after every change.
     */
    private val games: MutableList<GoodsBean> = mutableListOf()
    private val adapter by lazy { MoreListAdapter(games).apply { animationEnable = false } }
    private var mark = ""
    /**
     * This is the next page to request. It starts at 1 and goes back to 1 on pull-to-refresh,
     * which makes the next success clear the old rows.
     */
    protected var page = 1
    protected val pageSize = 20

    companion object {
        fun newInstance(mark: String): GameListFragment {
            val fragment = GameListFragment()
            fragment.arguments = Bundle().apply { putString("mark", mark) }
            return fragment
        }
    }

    override fun initView() {
        mark = arguments?.getString("mark") ?: ""
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> openGame(position) }
        adapter.addChildClickViewIds(R.id.btn_play)
        adapter.setOnItemChildClickListener { _, _, position -> openGame(position) }
        binding.refreshLayout.setOnRefreshListener {
            page = 1
            loadPage()
        }
        // Load-more requests the current page number, which already points past the last non-empty
        // page that loaded.
        binding.refreshLayout.setOnLoadMoreListener { loadPage() }
    }

    override fun initData() {
        // Every answer from codeState goes through this collector. Success, empty and failure
        // answers each call finishLoading, so the loading page and both spinners stop.
        launchInFragment {
            viewModel.codeState.collect {
                when (it) {
                    is SuccessResponse -> {
                        finishLoading()
                        // The success data must be a PlayBean, or this cast throws.
                        val list = (it.data as PlayBean).list
                        // The first page replaces the rows; the page moves on only after a
                        // non-empty page, so an empty one is asked for again on the next pull.
                        if (page == 1) games.clear()
                        if (list.isNotEmpty()) page++
                        games.addAll(list)
                        adapter.setList(games)
                    }
                    is EmptyResponse -> finishLoading()
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $it ")
                        // A failure's info, when present, is passed to the app-wide event view
                        // model.
                        it.info?.let { info -> APP.eventViewModel.dismissLoading(info) }
                        finishLoading()
                    }
                    else -> {}
                }
            }
        }
        loadPage()
    }

    protected open fun loadPage() {
        viewModel.submitMark(mark, page, pageSize)
    }

    private fun finishLoading() {
        binding.loadingPage.visibility = View.GONE
        binding.refreshLayout.finishRefresh()
        binding.refreshLayout.finishLoadMore()
    }

    private fun openGame(position: Int) {
        // getOrNull ignores a position outside the list. Otherwise the tapped game is reported
        // with false and the "list" source.
        games.getOrNull(position)?.let { GoodsClickReporter.reportClick(it, false, "list") }
    }
}
