package com.syvonix.lib.applet.model

/** An applet start or load failure as the error page shows it. */
data class Error(val code: Int, val title: String?, val message: String?)
