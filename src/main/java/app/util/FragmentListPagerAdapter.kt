/*
 * Backs a ViewPager with a list of fragments that can be swapped whole. replaceFragments removes
 * every current fragment from the activity's fragment manager, runs that removal at once, adopts
 * the new list and signals a change. POSITION_NONE makes the pager rebuild every page after that
 * change, and the empty destroyItem leaves fragments attached when pages scroll away.
 */
package app.util

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter

class FragmentListPagerAdapter(
    private val activity: FragmentActivity,
    private var fragments: List<Fragment>,
    behavior: Int
) : FragmentPagerAdapter(activity.supportFragmentManager, behavior) {
    fun replaceFragments(newFragments: List<Fragment>) {
        try {
            activity.supportFragmentManager.beginTransaction().apply {
                for (fragment in this@FragmentListPagerAdapter.fragments) {
                    remove(fragment)
                }
                commit()
            }
            // Runs the removal synchronously so the old fragments are gone before
            // notifyDataSetChanged below rebuilds the pages.
            activity.supportFragmentManager.executePendingTransactions()
            this.fragments = newFragments
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when the swap threw, in which case the old list stays in place.
        notifyDataSetChanged()
    }

    override fun getItem(position: Int) = fragments[position]

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }

    override fun getCount() = fragments.size

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
