/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.syvonix.lib.game.device;

public abstract class BaseBridge {
}
