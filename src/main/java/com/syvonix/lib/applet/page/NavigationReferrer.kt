package com.syvonix.lib.applet.page

/** The page a page was opened from: its title and path. */
class NavigationReferrer {
    var title: String? = null
    var path: String? = null
}
