package com.syvonix.lib.applet.cookie.store;

import com.syvonix.lib.applet.f.c.l_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wraps a cookie so that sets treat cookies as equal when these five values match.
 */
class CookieKey {

    private final l_2 cookie;

    CookieKey(l_2 cookie) {
        this.cookie = cookie;
    }

    static List<CookieKey> fromCookies(Collection<l_2> cookies) {
        List<CookieKey> cookieKeys = new ArrayList<>(cookies.size());
        for (l_2 cookie : cookies) {
            cookieKeys.add(new CookieKey(cookie));
        }
        return cookieKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CookieKey)) return false;
        CookieKey that = (CookieKey) o;
        // Uses the same five values as hashCode, so keys that are equal always hash equally.
        return that.cookie.e().equals(cookie.e())
                && that.cookie.a().equals(cookie.a())
                && that.cookie.f().equals(cookie.f())
                && that.cookie.h() == cookie.h()
                && that.cookie.c() == cookie.c();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + cookie.e().hashCode();
        hash = 31 * hash + cookie.a().hashCode();
        hash = 31 * hash + cookie.f().hashCode();
        // true maps to 0 and false to 1, matching the equals check on the same flags.
        hash = 31 * hash + (cookie.h() ? 0 : 1);
        hash = 31 * hash + (cookie.c() ? 0 : 1);
        return hash;
    }

    l_2 getCookie() {
        return cookie;
    }
}
