/*
 * Supplies a ViewPager with one page per URL: instantiateItem builds a full-size ImageView,
 * attaches it and starts its Glide load, and destroyItem removes that same view when the pager
 * drops the page.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

/**
 * One full-size image per page for MediaViewerActivity, loaded from its URL.
 */
class MediaPagerAdapter(private val context: Context, private val urls: ArrayList<String>) : PagerAdapter() {

    override fun getCount(): Int = urls.size

    /**
     * The page key returned by instantiateItem is the view itself, so identity is the whole check.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        Glide.with(imageView).load(urls[position]).into(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
