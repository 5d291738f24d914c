package com.syvonix.lib.applet.page.view.moremenu

import androidx.annotation.DrawableRes

/**
 * An item the host app adds to the applet's more menu; a tap reports id to the host's
 * IAppletHandler.onRegisteredMoreMenuItemClicked. image is an icon URL, used instead of icon when
 * not empty.
 */
data class MoreMenuItem(
    val id: String,
    val title: String,
    val image: String,
    @DrawableRes val icon: Int,
    val type: MoreMenuType,
    val isEnable: Boolean
)
