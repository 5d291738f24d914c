/*
 * Maps the "navigateBack" and "navigateTo" event strings onto callbacks that do nothing unless
 * overridden; dispatchEvent ignores any other event.
 */
package com.syvonix.lib.applet.page

internal interface NavigationListener {

    fun dispatchEvent(event: String) {
        if (event == "navigateBack") {
            onNavigateBack()
        }

        if (event == "navigateTo") {
            onNavigateTo()
        }
    }

    fun onNavigateBack() {}
    fun onNavigateTo() {}
    fun onDispatched(event: String) {}
}
