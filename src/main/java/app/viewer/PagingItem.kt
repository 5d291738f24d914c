package app.viewer

/**
 * One entry of the image viewer: a stable id, a view type (1 image, 2 video, 3 card), and an
 * optional payload compared when lists are diffed.
 */
interface PagingItem {
    fun id(): Long
    fun itemType(): Int
    fun extra(): Any? = null
}
