/*
 * Maps each permission scope string that the host app's auth handlers receive to a constant, so
 * handlers can switch on the enum rather than compare strings.
 */
package com.syvonix.lib.applet.modules.auth.constant

/** The scopes as the host app's auth handlers hear them. */
enum class AuthEnum(val value: String) {
    USER_INFO("scope.userInfo"),
    USER_LOCATION("scope.userLocation"),
    USER_LOCATION_BACKGROUND("scope.userLocationBackground"),
    ADDRESS("scope.address"),
    RECORD("scope.record"),
    CAMERA("scope.camera"),
    WRITE_PHOTOS_ALBUM("scope.writePhotosAlbum"),
    BLUETOOTH("scope.bluetooth"),
    PHONE_NUMBER("scope.getPhoneNumber"),
    UNKNOWN("");

    companion object {
        /**
         * The lookup compares the strings exactly, and any value that no other constant carries
         * resolves to UNKNOWN, so the lookup never returns null.
         */
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
