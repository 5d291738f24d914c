/*
 * Holds one user's favorite state for one applet; either id may be null.
 */
package com.syvonix.lib.applet.favorite

data class AppletFavoriteBean(val userId: String?, val appId: String?, val state: Boolean)
