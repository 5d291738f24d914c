package com.syvonix.lib.applet.page.view.moremenu

/** Where an item shows in the applet's more menu. */
enum class MoreMenuType {
    COMMON
}
