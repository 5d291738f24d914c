package com.syvonix.lib.applet.net.cookiejar

import okhttp3.CookieJar

/** The cookie jar of one applet's requests. */
interface AppletCookieJar : CookieJar
