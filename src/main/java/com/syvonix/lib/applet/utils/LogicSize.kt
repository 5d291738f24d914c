package com.syvonix.lib.applet.utils

/** A size in the page's logical pixels (dp). */
data class LogicSize(val width: Float, val height: Float)
