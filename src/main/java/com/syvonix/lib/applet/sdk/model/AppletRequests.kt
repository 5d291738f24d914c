package com.syvonix.lib.applet.sdk.model

/** A search of a store's applets by text. */
class SearchAppletRequest(val apiServer: String, val text: String)

class SearchAppletResponse(var total: Int = 0, var list: List<SearchAppletItem>? = null)

class SearchAppletItem(var appId: String? = null, var appName: String? = null, var logo: String? = null, var desc: String? = null)

/** The applets bound to the app in a store, a page at a time. */
class FetchBindAppletRequest(
    val apiServer: String,
    val appClass: String? = null,
    val appStatus: AppStatus = AppStatus.ALL,
    val containForbidden: Boolean = false,
    val pageNo: Int = 1,
    val pageSize: Int = 20
) {
    enum class AppStatus { ALL, PUBLISHED, UNPUBLISHED }
}

class FetchBindAppletResponse(var total: Int = 0, var items: List<BindAppletItem>? = null)

class BindAppletItem(var appId: String? = null, var name: String? = null, var logo: String? = null) {
    var apiServer: String? = null
        private set

    fun setApiServer(apiServer: String) {
        this.apiServer = apiServer
    }
}

/** The user's favourite applets in a store, a page at a time. */
class FavoriteAppletListRequest(val apiServer: String, val pageNo: Int = 1, val pageSize: Int = 20)

/** The applet a WeChat QR code names, as the store reads it. */
class ParsedAppletInfo(var appId: String? = null, var path: String? = null, var query: String? = null)

/**
 * One performance entry of an applet's start or pages: a traced span (start and end) or a single
 * measure, of a kind (entryType) and a name.
 */
class Performance @JvmOverloads constructor(
    val entryType: String,
    val name: String,
    val detail: String? = null,
    var startTime: Long? = System.currentTimeMillis(),
    var duration: Long? = null,
    val packageName: String? = null,
    val packageSize: Long? = null,
    var tag: String? = null
) {
    var lazyLoadTime: Double? = null
    var referrerPageId: Int? = null
    var referrerPath: String? = null
}
