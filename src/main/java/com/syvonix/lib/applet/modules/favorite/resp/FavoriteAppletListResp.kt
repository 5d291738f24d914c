package com.syvonix.lib.applet.modules.favorite.resp

/** A page of the user's favourite applets. */
class FavoriteAppletListResp(var total: Int = 0, var list: List<FavoriteApplet>? = null) {
    class FavoriteApplet(var appId: String? = null, var name: String? = null, var logo: String? = null)
}
