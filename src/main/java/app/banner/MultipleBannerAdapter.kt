/*
 * Shows Banner entries as either image pages or looping, muted video pages. getItemViewType picks
 * the type from the entry's isVideo flag, onCreateHolder inflates the matching layout, and
 * onBindView hands every bind to bindItem. bindItem loads the content and registers the view for
 * exposure tracking. In this adapter, clickListener is reached only from the video player's click
 * callback.
 */
package app.banner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.banner.InterstitialAdController
import com.games.yikegames.R
import com.games.yikegames.logic.model.Banner
import com.games.yikegames.ui.main.video.CustomVideoPlayer
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.BannerUtils

class MultipleBannerAdapter(

    private val context: Context, mDatas: List<Banner?>?
) : BannerAdapter<Banner, RecyclerView.ViewHolder>(mDatas) {
    /**
     * Any view type other than TYPE_VIDEO falls into onCreateHolder's else branch and gets an
     * ImageHolder.
     */
    companion object {
        private const val TYPE_IMAGE = 1
        private const val TYPE_VIDEO = 2
    }

    /**
     * This is read when a click happens, not when an item is bound, so assigning it after items
     * are bound still takes effect on the next video click.
     */
    var clickListener: OnBannerClickListener? = null

    /**
     * Null name, game code and game name become empty strings before the map is registered under
     * "BannerExposure". Any exception is caught and printed, so a tracking failure never breaks
     * binding.
     */
    private fun reportExposure(view: android.view.View, banner: Banner) {
        try {
            val map = hashMapOf<String, Any?>()
            map["bannerid"] = banner.name ?: ""
            map["game_id"] = banner.game_code ?: ""
            map["game_name"] = banner.game_name ?: ""
            map["type"] = banner.shenceType
            EventTracker.addSimpleExposureView(view, "BannerExposure", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All binding logic lives in bindItem, which can also be called directly with nullable
     * arguments.
     */
    override fun onBindView(holder: RecyclerView.ViewHolder, data: Banner, position: Int, size: Int) {
        bindItem(holder, data, position, size)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_VIDEO -> {
                val view = BannerUtils.getView(parent, R.layout.video_view_item)
                VideoHolder(view)
            }

            else -> {
                val view = BannerUtils.getView(parent, R.layout.banner_image_item)
                ImageHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // getRealData translates the pager position to a data entry. The !! throws if it yields
        // null, and isVideo alone decides between the two holder types.
        return if (getRealData(position)!!.isVideo) TYPE_VIDEO else TYPE_IMAGE
    }

    /**
     * The branch follows the holder's itemViewType, so it always matches the holder onCreateHolder
     * built. A null holder matches neither branch and nothing happens. With null data, an image
     * item loads an empty URL over the placeholder and nothing is reported, while a video item
     * plays an empty URL without a click listener or exposure.
     */
    fun bindItem(holder: RecyclerView.ViewHolder?, data: Banner?, position: Int, size: Int) {
        when (holder?.itemViewType) {
            TYPE_IMAGE -> {
                val imageHolder = holder as ImageHolder
                // bg_16 is shown while the image loads or if loading fails.
                ImageLoader2.loadWithPlaceholder(imageHolder.imageView, data?.url ?: "", R.drawable.bg_16)
                data?.let { reportExposure(imageHolder.imageView, it) }
            }

            TYPE_VIDEO -> {
                val videoHolder = holder as VideoHolder
                videoHolder.videoPlayer.setUp(data?.url ?: "", true, null)
                videoHolder.videoPlayer.backButton.visibility = View.GONE
                // A new thumbnail view is created on every bind, so a recycled holder does not
                // keep an older banner's thumbnail.
                val thumb = ImageView(context)
                thumb.scaleType = ImageView.ScaleType.CENTER_CROP
                thumb.setImageResource(R.drawable.bg_16)
                videoHolder.videoPlayer.setThumbImageView(thumb)
                videoHolder.videoPlayer.currentPlayer.setLooping(true)
                // Muting is requested both before and after playback starts.
                InterstitialAdController.instance().setMuted(true)
                videoHolder.videoPlayer.currentPlayer.startPlayLogic()
                InterstitialAdController.instance().setMuted(true)
                data?.let {
                    // The listener is replaced on every bind and captures the banner just bound,
                    // so a recycled player reports the current banner rather than a previous one.
                    videoHolder.videoPlayer.setOnVideoClickListener(object : CustomVideoPlayer.OnVideoClickListener {
                        override fun onVideoClick() {
                            clickListener?.onBannerClick(it)
                        }
                    })
                    reportExposure(videoHolder.videoPlayer, it)
                }
            }
        }
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.bannerImageView)
    }

    class VideoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videoPlayer: CustomVideoPlayer = view.findViewById(R.id.videoPlayer)
    }

    interface OnBannerClickListener {
        fun onBannerClick(banner: Banner)
    }
}
