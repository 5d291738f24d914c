/*
 * Declares no methods; RetryCallback instances are passed around as this type.
 */
package com.syvonix.lib.game.network;

public interface NetworkCallback {
}
