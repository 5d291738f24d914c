package app.gamelist

import android.os.Bundle
import com.games.yikegames.logic.model.CategoryBean

/**
 * A home group's games (by the group's id and rule), a page at a time. CateListActivity shows it on
 * its own when it is opened for a group ("more games" on a home row).
 */
class CategoryListFragment2 : GameListFragment() {

    companion object {
        fun newInstance(group: CategoryBean): CategoryListFragment2 {
            val fragment = CategoryListFragment2()
            fragment.arguments = Bundle().apply { putSerializable("category", group) }
            return fragment
        }
    }

    override fun loadPage() {
        val group = arguments?.getSerializable("category") as CategoryBean?
        viewModel.submitPlay(group?.id.toString(), group?.rule ?: "", page, pageSize)
    }
}
