package com.syvonix.lib.applet.page.components.canvas._2d.step

import org.json.JSONArray

/** Makes the step of a draw call: the call's [method] with its arguments [data]. */
interface OnDrawActionFactory {

    fun create(method: String, data: JSONArray): DrawStep
}
