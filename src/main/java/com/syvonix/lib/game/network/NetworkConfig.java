/*
 * Declares no methods; DefaultNetworkConfig implements it and adds nothing.
 */
package com.syvonix.lib.game.network;

public interface NetworkConfig {
}
