package com.syvonix.lib.applet.model

/** The licence check's answer as the applet process reads it; each part is true until found wrong. */
class CheckLicenseResult {
    var licenseRequestSuccess = true
    var apiUrlValid = true
    var androidDeviceEnable = true
    var deviceAllowed = true
    var appStoreNumValid = true
}
