/*
 * Defines the content URI clients use to reach the apps data.
 */
package com.syvonix.lib.game.gamedata;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implementing BaseColumns inherits the standard _ID and _COUNT column names.
 */
public class AppsContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + AppContentHandler.AUTHORITY + "/apps");

}
