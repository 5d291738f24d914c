/*
 * Keeps cookies in memory, grouped by the exact url string the caller passes, as sets of
 * CookieKey. A cookie with the same name, domain, path, secure flag and host-only flag replaces
 * the stored one. addAll creates a url's set on first use, and get walks that set through an
 * iterator that unwraps each key. clear empties the set but leaves its entry in the map.
 */
package com.syvonix.lib.applet.cookie.store;

import okhttp3.Cookie;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MemoryCookieStore implements CookieStore {

    private final Map<String, Set<CookieKey>> cookiesByDomain = new HashMap<>();

    @Override
    public void addAll(String url, Collection<Cookie> cookies) {
        Set<CookieKey> domainCookies = cookiesByDomain.get(url);
        if (domainCookies == null) {
            domainCookies = new HashSet<>();
            cookiesByDomain.put(url, domainCookies);
        }
        for (CookieKey cookieKey : CookieKey.fromCookies(cookies)) {
            // HashSet.add keeps the existing element when an equal one is present, so removing
            // first is what lets the incoming cookie's value and expiry replace the old ones.
            domainCookies.remove(cookieKey);
            domainCookies.add(cookieKey);
        }
    }

    @Override
    public Iterator<Cookie> get(String url) {
        Set<CookieKey> cookieKeys = cookiesByDomain.get(url);
        if (cookieKeys != null) {
            return new CookieIterator(cookieKeys);
        } else {
            return Collections.emptyIterator();
        }
    }

    @Override
    public void clear(String url) {
        Set<CookieKey> cookieKeys = cookiesByDomain.get(url);
        if (cookieKeys != null) {
            cookieKeys.clear();
        }
    }

    private static class CookieIterator implements Iterator<Cookie> {

        private final Iterator<CookieKey> entries;

        public CookieIterator(Set<CookieKey> cookies) {
            this.entries = cookies.iterator();
        }

        @Override
        public Cookie next() {
            return entries.next().getCookie();
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public void remove() {
            entries.remove();
        }
    }
}
