package com.syvonix.lib.applet.common.event

/** A custom event that the runtime sends (FinEventHelper): its name and its parameter. */
class FinEvent(val name: String, val param: Any?) {
    companion object {
        @JvmStatic
        fun create(name: String, param: Any?) = FinEvent(name, param)
    }
}
