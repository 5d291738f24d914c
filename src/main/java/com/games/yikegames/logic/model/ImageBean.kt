/*
 * Wraps an id and url as a PagingItem whose item type depends on the url.
 */
package com.games.yikegames.logic.model

import app.viewer.PagingItem
import app.util.ImageUrls

data class ImageBean(val id:Long, var url:String):PagingItem {
    override fun id(): Long {
        return id
    }
    override fun itemType(): Int {
        // Returns 3 when ImageUrls.isGif accepts the url and 1 otherwise, so changing url can
        // change the type.
        return if(ImageUrls.isGif(url)) 3 else 1
    }

    override fun extra(): Any? {
        return super.extra();
    }
}
