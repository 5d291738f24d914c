package com.syvonix.lib.applet.page

import android.widget.EditText
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.pageview.KeyboardHelper
import org.json.JSONObject

/**
 * A page's native inputs (EditTexts on the page, tagged with their input id): what the page
 * script updates in them, the focused one's selection, and the keyboard they raise.
 */
class TextEditorManager(private val pageCore: PageCore) {

    private fun focused(): EditText? = pageCore.page?.findFocus() as? EditText

    /** The focused input's selection (start, end); null when no input has focus. */
    fun selectedTextRange(): Pair<Int, Int>? = focused()?.let { it.selectionStart to it.selectionEnd }

    fun hideKeyboard() {
        val input = focused() ?: return
        KeyboardHelper.hideKeyboard(input)
        input.clearFocus()
    }

    fun updateInput(params: String, callback: ICallback?) = update(params, callback)

    fun updateNativeInput(params: String, callback: ICallback?) = update(params, callback)

    fun updateNativeTextArea(params: String, callback: ICallback?) = update(params, callback)

    /** The input of [params]' inputId takes its value and placeholder, where given. */
    private fun update(params: String, callback: ICallback?) {
        val param = runCatching { JSONObject(params) }.getOrElse { JSONObject() }
        val input = pageCore.page?.findViewWithTag<android.view.View>(param.optString("inputId")) as? EditText
        if (input == null) {
            callback?.onFail()
            return
        }
        if (param.has("value")) input.setText(param.optString("value"))
        if (param.has("placeholder")) input.hint = param.optString("placeholder")
        callback?.onSuccess(null)
    }
}
