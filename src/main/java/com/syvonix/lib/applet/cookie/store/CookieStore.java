package com.syvonix.lib.applet.cookie.store;

import okhttp3.Cookie;

import java.util.Collection;
import java.util.Iterator;

/**
 * Cookies kept by a key (a cookie jar's choice, such as the cookies' domain).
 */
public interface CookieStore {

    /** Adds [cookies] under [url]; a cookie equal to a kept one replaces it. */
    void addAll(String url, Collection<Cookie> cookies);

    /** The cookies kept under [url]; the iterator's remove() drops one from the store. */
    Iterator<Cookie> get(String url);

    void clear(String url);
}
