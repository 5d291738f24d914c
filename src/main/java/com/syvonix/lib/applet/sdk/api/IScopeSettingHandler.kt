/*
 * Lets a host decide, per applet, whether to replace the scope settings page with a page it opens
 * itself.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

interface IScopeSettingHandler {
    fun customizeSettingPageOnAppletInfo(finApplet: FinApplet): Boolean
    fun openCustomizeSettingPage(context: Context, finApplet: FinApplet)

    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            // Any failure to load, construct or cast the class is swallowed without logging and
            // returns null.
            return try {
                Class.forName(className ?: "").newInstance() as IScopeSettingHandler;
            } catch (e: Exception) {
                null
            }
        }
    }
}
