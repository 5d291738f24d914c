package com.syvonix.lib.applet.modules.auth.constant

/** The scopes the host app hears of (by their scope names). */
enum class AuthEnum(val value: String) {
    USER_INFO("scope.userInfo"), USER_LOCATION("scope.userLocation"), USER_LOCATION_BACKGROUND("scope.userLocationBackground"),
    RECORD("scope.record"), CAMERA("scope.camera"), WRITE_PHOTOS_ALBUM("scope.writePhotosAlbum"), BLUETOOTH("scope.bluetooth"),
    ADDRESS("scope.address"), INVOICE_TITLE("scope.invoiceTitle"), UNKNOWN("");

    companion object {
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
