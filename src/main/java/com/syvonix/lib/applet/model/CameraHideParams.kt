package com.syvonix.lib.applet.model

/** How a hidden camera component was hidden (its page's parameters). */
class CameraHideParams(var params: String)
