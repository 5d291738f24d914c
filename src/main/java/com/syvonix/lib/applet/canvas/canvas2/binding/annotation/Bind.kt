package com.syvonix.lib.applet.canvas.canvas2.binding.annotation

/**
 * A field or method that `bind` puts in a V8 object under its name: a field with its value (a
 * [com.syvonix.lib.applet.canvas.canvas2.binding.Bindable] one as an object of its own), a method as
 * a function the script calls. [binding] false leaves the member out.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Bind(val binding: Boolean = true)
