/*
 * Marks types, methods and constructors called from native code; kept in class files but not
 * visible to runtime reflection.
 */
package com.syvonix.lib.game.jni;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface InvokeByNative {
}
