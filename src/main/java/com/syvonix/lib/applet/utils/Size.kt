package com.syvonix.lib.applet.utils

/** A size in physical pixels. */
data class Size(val width: Int, val height: Int)
