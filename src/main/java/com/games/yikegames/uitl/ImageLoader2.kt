/*
 * Wraps Glide in static helpers that load a URL, file path or bundled resource into an ImageView.
 * Each helper picks a scaling mode, a placeholder and error image, and sometimes a rounded-corner
 * or blur transform, and caches with DiskCacheStrategy.ALL. Helpers that accept a nullable URL
 * send null to loadDefault, which shows the default holder image and starts no network request.
 * The sized loaders send URLs ending in ".gif" to the private loadGif and all other URLs through
 * the ordinary bitmap request. No state is kept between calls, and each call starts a new Glide
 * request for the given view.
 */
package com.games.yikegames.uitl

import android.widget.ImageView
import com.bumptech.glide.request.RequestOptions
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.games.yikegames.R
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * Abstract and holding only a companion object, so its members are called through the class name,
 * as in ImageLoader2.load(view, url).
 */
abstract class ImageLoader2 {

    companion object {

        /**
         * Loads the holder_default mipmap itself, with the same image as placeholder and error, so
         * the view shows it however the request ends. Every helper here that takes a nullable URL
         * falls back to it.
         */
        fun loadDefault(view: ImageView) {
            Glide.with(view)
                .load(R.mipmap.holder_default)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(R.mipmap.holder_default)
                        .error(R.mipmap.holder_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * fitCenter fits the whole image inside the view without cropping, and holder_default
         * shows while loading and on failure. An empty string is not null, so it goes to Glide
         * rather than to loadDefault.
         */
        fun load(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(R.mipmap.holder_default)
                        .error(R.mipmap.holder_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Builds exactly the request that load builds, so any change to load applies here too.
         */
        fun loadPlain(view: ImageView, url: String?) = load(view, url)

        /** Small title icons: no placeholder while loading. */
        fun loadIcon(view: ImageView, url: String) = loadFile(view, url)

        /**
         * centerCrop fills the view and crops the overflow, with the gray drawable as placeholder
         * and error image. A null URL still shows the mipmap holder_default through loadDefault,
         * not the gray drawable.
         */
        fun loadCrop(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .centerCrop()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.holder_default_gray)
                        .error(R.drawable.holder_default_gray)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Applies the same options as loadCrop, so a change made to one of them does not reach the
         * other.
         */
        fun loadCover(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .centerCrop()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.holder_default_gray)
                        .error(R.drawable.holder_default_gray)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Same fit as load, but with the gray drawable as placeholder and error image instead of
         * holder_default.
         */
        fun loadFitCenter(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.holder_default_gray)
                        .error(R.drawable.holder_default_gray)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Only the GIF branch uses width and height; a non-GIF URL is scaled to the view by
         * fitCenter and the two sizes go unused.
         */
        fun loadSized(view: ImageView, url: String?, width: Int, height: Int) {
            if (url == null) {
                loadDefault(view)
                return
            }
            // The suffix test is case-sensitive and looks only at the end of the string. "x.gif"
            // takes the GIF path, while "x.GIF" or "x.gif?v=2" fall through to the bitmap request.
            if (url.endsWith(".gif")) {
                loadGif(view, url, width, height)
            } else {
                Glide.with(view)
                    .load(url)
                    .fitCenter()
                    .apply(
                        RequestOptions()
                            .placeholder(R.mipmap.holder_default)
                            .error(R.mipmap.holder_default)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(view)
            }
        }

        /**
         * Routes URLs exactly like loadSized. The only difference is the gray drawable used as
         * placeholder and error image on the bitmap branch.
         */
        fun loadSizedWithFallback(view: ImageView, url: String?, width: Int, height: Int) {
            if (url == null) {
                loadDefault(view)
                return
            }
            if (url.endsWith(".gif")) {
                loadGif(view, url, width, height)
            } else {
                Glide.with(view)
                    .load(url)
                    .fitCenter()
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.holder_default_gray)
                            .error(R.drawable.holder_default_gray)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(view)
            }
        }

        /**
         * asGif forces animated-GIF decoding, so a resource that Glide cannot decode as a GIF
         * fails rather than showing a still image. override fixes the decoded size, for example
         * 200x120, whatever the view's size, and no placeholder or error image is set.
         */
        private fun loadGif(view: ImageView, url: String, width: Int, height: Int) {
            Glide.with(view)
                .asGif()
                .load(url)
                .override(width, height)
                .apply(
                    RequestOptions()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * BlurTransformation(25, 3) first shrinks the source by a factor of 3 and then blurs it
         * with radius 25. A 900x600 source is therefore blurred at 300x200 before it is drawn into
         * the view.
         */
        fun loadBlur(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .apply(
                    RequestOptions.bitmapTransform(
                        BlurTransformation(25, 3)
                    )
                        .placeholder(R.drawable.holder_default_gray)
                        .error(R.drawable.holder_default_gray)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * The caller's resource id serves as both placeholder and error image. A null URL still
         * gets holder_default through loadDefault, not this id.
         */
        fun loadWithPlaceholder(view: ImageView, url: String?, placeholderRes: Int) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Uses holder_default_fit as placeholder and error image, and applies no circle or corner
         * transform.
         */
        fun loadAvatar(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(R.mipmap.holder_default_fit)
                        .error(R.mipmap.holder_default_fit)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Takes a non-null string and does no null check. ConvertUtils.dp2px converts radiusDp to
         * pixels, so 8f on a screen with density 2.0 becomes 8*2+0.5 = 16.5, truncated to a 16 px
         * radius. holder_album shows while loading and on failure.
         */
        fun loadRounded(view: ImageView, resId: String, radiusDp: Float) {
            Glide.with(view)
                .load(resId)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .transform(RoundedCorners(ConvertUtils.dp2px(radiusDp)))
                        .placeholder(R.mipmap.holder_album)
                        .error(R.mipmap.holder_album)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Unlike loadRounded, passes radius straight to RoundedCorners, so the value is in pixels:
         * 16 means 16 px on every screen density.
         */
        fun loadRoundedCorners(view: ImageView, url: String?, radius: Int) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(R.mipmap.holder_default)
                        .error(R.mipmap.holder_default)
                        .transform(RoundedCorners(radius))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Combines the caller-chosen image of loadWithPlaceholder with the dp radius of
         * loadRounded. The url must be non-null, because nothing here falls back to loadDefault.
         */
        fun loadRoundedWithPlaceholder(
            view: ImageView, url: String, placeholderRes: Int, radiusDp: Float
        ) {
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .transform(RoundedCorners(ConvertUtils.dp2px(radiusDp)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Passes the string to Glide unchanged as its model, with fitCenter and no placeholder or
         * error image, so nothing is shown until the image arrives. loadIcon forwards here.
         */
        fun loadFile(view: ImageView, path: String) {
            Glide.with(view)
                .load(path)
                .apply(
                    RequestOptions()
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }

        /**
         * Same flow as load, except that the placeholder and error image are given as a literal
         * resource id rather than an R reference.
         */
        fun loadImage(view: ImageView, url: String?) {
            if (url == null) {
                loadDefault(view)
                return
            }
            Glide.with(view)
                .load(url)
                .fitCenter()
                .apply(
                    RequestOptions()
                        .placeholder(2131689590)
                        .error(2131689590)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .into(view)
        }
    }
}
