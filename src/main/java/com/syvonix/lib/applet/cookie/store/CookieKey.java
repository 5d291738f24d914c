/*
 * Wraps an OkHttp cookie so that hash-based collections treat two cookies as the same entry when
 * name, domain, path, secure flag and host-only flag all match. Value and expiry are not compared,
 * so a newer cookie can take the place of an older one with the same identity.
 */
package com.syvonix.lib.applet.cookie.store;

import okhttp3.Cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class CookieKey {

    private final Cookie cookie;

    CookieKey(Cookie cookie) {
        this.cookie = cookie;
    }

    static List<CookieKey> fromCookies(Collection<Cookie> cookies) {
        List<CookieKey> cookieKeys = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            cookieKeys.add(new CookieKey(cookie));
        }
        return cookieKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CookieKey)) return false;
        CookieKey that = (CookieKey) o;
        return that.cookie.name().equals(cookie.name())
                && that.cookie.domain().equals(cookie.domain())
                && that.cookie.path().equals(cookie.path())
                && that.cookie.secure() == cookie.secure()
                && that.cookie.hostOnly() == cookie.hostOnly();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        // True maps to 0 and false to 1. hashCode mixes exactly the fields that equals compares,
        // so equal keys always get equal hashes.
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }

    Cookie getCookie() {
        return cookie;
    }
}
