package com.syvonix.lib.applet.canvas.canvas2.inject

import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.canvas2.binding.Bindable
import com.syvonix.lib.applet.canvas.canvas2.binding.annotation.Bind

/**
 * Puts [target]'s bound members (`@Bind`, its class's and its superclasses') in this object: each field
 * under its name with its value now (a [Bindable] value as an object of its own; a field of another
 * type or null is left out), each method as a function that calls it on [target].
 */
fun V8Object.bind(target: Any) {
    generateSequence<Class<*>>(target.javaClass) { it.superclass }.forEach { type ->
        type.declaredFields.filter { it.getAnnotation(Bind::class.java)?.binding == true }.forEach { field ->
            field.isAccessible = true
            when (val value = field.get(target)) {
                is Bindable -> value.toV8Object(runtime).also { add(field.name, it) }.close()
                is String -> add(field.name, value)
                is Boolean -> add(field.name, value)
                is Number -> add(field.name, value.toDouble())
            }
        }
        type.declaredMethods.filter { it.getAnnotation(Bind::class.java)?.binding == true }.forEach { method ->
            registerJavaMethod(target, method.name, method.name, method.parameterTypes)
        }
    }
}
