package com.syvonix.lib.applet;

/**
 * The applet SDK's resources that the host app names through this class. They are the app's own
 * resources (one R for the whole build), so the ids are the app's.
 */
public final class R {

    public static final class color {
        public static final int color_666666 = com.games.yikegames.R.color.color_666666;
    }

    public static final class string {
        public static final int fin_applet_fdbk_report_desc_title = com.games.yikegames.R.string.fin_applet_fdbk_report_desc_title;
    }
}
