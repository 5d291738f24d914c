package app.event

import app.viewer.PagingItem

/**
 * A click on one item of a list, with the whole list it belongs to.
 */
class ItemClickEvent(val item: PagingItem, val data: List<PagingItem>)
