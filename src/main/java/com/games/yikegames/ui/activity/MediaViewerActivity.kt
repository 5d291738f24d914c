/*
 * Shows a swipeable full-screen pager over a list of strings, each handed to `MediaPagerAdapter`,
 * and keeps a "current/total" counter label. `launch` puts the list and the start index into the
 * intent, and `initView` reads them to set up the pager and counter.
 */
package com.games.yikegames.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.adapter.MediaPagerAdapter
import app.binding.MediaViewerBinding
import com.games.yikegames.R
import com.games.yikegames.base.BaseActivity
import java.util.ArrayList

class MediaViewerActivity : BaseActivity<MediaViewerBinding>(R.layout.activity_media_viewer) {
    companion object {
        fun launch(context: Context, list: ArrayList<String>, index: Int) {
            val intent = Intent(context, MediaViewerActivity::class.java)
            intent.putStringArrayListExtra("list", list)
            intent.putExtra("index", index)
            context.startActivity(intent)

        }
    }

    /**
     * No data to load; the list comes only from the intent.
     */
    override fun initData() {
    }

    override fun initView() {
        val images = intent?.getStringArrayListExtra("list")
        // `getIntExtra` returns 0 when the index is missing, so this is null only when there is no
        // intent.
        val currentIndex = intent?.getIntExtra("index", 0)
        if (images != null) {
            binding.viewPager.adapter = MediaPagerAdapter(this, images)
            if (currentIndex != null) {
                // An index past the end falls back to the first page; for example, index 5 with 3
                // items gives page 0 and "1/3". For an empty list, `minOf` makes the label "0/0".
                val page = if (currentIndex >= images.size) 0 else currentIndex
                binding.pageCounter.text = "${minOf(page + 1, images.size)}/${images.size}"
                binding.viewPager.setCurrentItem(
                    page,
                    false
                )
            }
            // Only page selection matters here; the listener keeps the counter in step with
            // swipes.
            binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) = Unit
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) = Unit

                override fun onPageSelected(position: Int) {
                    // The pager position starts at zero, so one is added for display.
                    binding.pageCounter.text = "${position + 1}/${images.size}"
                }

            })

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
