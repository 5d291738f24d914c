package com.syvonix.lib.applet.modules.store

/** The kinds of applet build a store serves, by their appType value. */
enum class FinAppletType(val value: String) {
    RELEASE("release"),
    REVIEW("review"),
    TRIAL("trial"),
    DEVELOPMENT("development"),
    TEMPORARY("temporary"),
    REMOTE_DEBUG("remoteDebug");

    companion object {
        /** Unknown values are taken as release. */
        @JvmStatic
        fun parse(value: String?): FinAppletType = values().firstOrNull { it.value == value } ?: RELEASE
    }
}
