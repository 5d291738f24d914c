package com.syvonix.lib.applet.sdk.api

/** The kinds of finfile:// path an applet's files have. */
enum class FinFilePathType { USR, TMP, STORE }
