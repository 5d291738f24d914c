/*
 * Answers id lookups for image views from one map that all instances share through the companion.
 * A lookup scans every entry for a matching id value, returning the first match in hash order, or
 * null.
 */
package app.util

import android.widget.ImageView
import app.viewer.ImageViewLookup

class ImageViewRegistry : ImageViewLookup {

    companion object ImageRegistryCompanion {
        private val viewIdMap = HashMap<ImageView, Long>()

        private fun lookupView(id: Long): ImageView? {
            viewIdMap.keys.forEach { view ->
                if (viewIdMap[view] == id) {
                    return view
                }
            }
            return null
        }
    }

    override fun findView(id: Long): ImageView? {
        return ImageRegistryCompanion.lookupView(id)
    }
}
