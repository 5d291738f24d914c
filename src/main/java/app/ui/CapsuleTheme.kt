package app.ui

/**
 * Colour scheme of the capsule buttons: LIGHT for light pages, DARK for dark ones.
 */
enum class CapsuleTheme {
    LIGHT,
    DARK
}
