/*
 * Empty abstract base type; its subclasses share only the type.
 */
package com.syvonix.lib.applet.pagecore.embedded;

public abstract class EmbeddedItem {
    // TODO: 是否需要接口方法，只需要类型即可
}
