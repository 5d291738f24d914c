package com.syvonix.mop.plugins;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int fin_mop_plugins_recording_failed = 2131952336;
        public static final int fin_mop_plugins_open_location_service_tip = 2131952335;
    }

    public static final class color {

        private color() {
        }

        public static final int colorAccent = 2131099731;
        public static final int colorPrimary = 2131099732;
        public static final int colorPrimaryDark = 2131099733;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int fin_applet_nav_close = 2131231189;
    }
}
