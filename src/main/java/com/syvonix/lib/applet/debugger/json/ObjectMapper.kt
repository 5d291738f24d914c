package com.syvonix.lib.applet.debugger.json

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Turns the debugger's message models into JSON: each non-static field by its name, nested models
 * in turn; null fields are left out, JSON values are kept as they are.
 */
class ObjectMapper {

    fun <T> convertValue(value: Any, type: Class<T>): T {
        require(type == JSONObject::class.java) { "only JSONObject is supported, not $type" }
        return type.cast(toJson(value))
    }

    private fun toJson(value: Any?): Any? = when (value) {
        null, is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Collection<*> -> JSONArray(value.map { toJson(it) })
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.putOpt(k.toString(), toJson(v)) } }
        else -> JSONObject().also { json ->
            var type: Class<*>? = value.javaClass
            while (type != null && type != Any::class.java) {
                type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach {
                    it.isAccessible = true
                    json.putOpt(it.name, toJson(it.get(value)))
                }
                type = type.superclass
            }
        }
    }
}
