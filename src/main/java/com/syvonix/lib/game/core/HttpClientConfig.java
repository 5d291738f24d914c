/*
 * Builds a NetworkManager with redirects followed and fixed timeout and connection settings, and
 * registers SocketTimeoutException and SSLException with NetworkManager statically on every
 * construction.
 */
package com.syvonix.lib.game.core;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import com.syvonix.lib.game.network.NetworkManager;

public class HttpClientConfig {

    private final NetworkManager networkManager;

    HttpClientConfig(String cachePath) {
        networkManager = new NetworkManager();
        networkManager.setFollowRedirects(true);
        networkManager.setTimeout(10000);
        networkManager.connect(5, 1500);
        networkManager.setConnectTimeout(30);
        NetworkManager.registerType(SocketTimeoutException.class);
        NetworkManager.registerType(SSLException.class);
    }
}
