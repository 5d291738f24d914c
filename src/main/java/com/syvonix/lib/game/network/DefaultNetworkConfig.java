/*
 * Implements NetworkConfig with no members; NetworkManager's static initializer creates one
 * instance.
 */
package com.syvonix.lib.game.network;

public class DefaultNetworkConfig implements NetworkConfig {

}
