/*
 * Empty abstract base type with no members, usable only as a common supertype.
 */
package com.syvonix.lib.applet.pagecore.embedded;

public abstract class EmbeddedState {
}
