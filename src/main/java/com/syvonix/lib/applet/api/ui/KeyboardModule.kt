/*
 * Handles bridge calls for the soft keyboard and text inputs. Show goes through the activity. Hide
 * goes to the top page of the page container, and the selected range is read from the current
 * page's text editor manager. The three update events share updateInputWith, which finds the page
 * core by webviewId, runs the given update with the raw request JSON and then reports apiOk for
 * the event.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.pageview.KeyboardHelper
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

internal class KeyboardModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "KeyboardModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "hideKeyboard",
            "getSelectedTextRange",
            "updateInput",
            "showKeyboard",
            "updateNativeInput",
            "updateNativeTextArea"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event params=$param")
        when (event) {
            "getSelectedTextRange" -> {
                sendSelectedTextRange(callback)
            }
            "showKeyboard" -> {
                showSoftKeyboard()
            }
            "hideKeyboard" -> {
                hideSoftKeyboard(callback)
            }
            "updateInput" -> {
                updateInputWith(event, param, callback) {
                    // The full request JSON, including webviewId, is passed as a string to the
                    // editor manager.
                    it.textEditorManager.updateInput(param.toString(), null)
                }
            }
            "updateNativeInput" -> {
                updateInputWith(event, param, callback) {
                    it.textEditorManager.updateNativeInput(param.toString(), null)
                }
            }
            "updateNativeTextArea" -> {
                updateInputWith(event, param, callback) {
                    it.textEditorManager.updateNativeTextArea(param.toString(), null)
                }
            }
        }
    }

    private fun sendSelectedTextRange(callback: ICallback) {
        // A null anywhere in this chain gives the "no focused input" failure: no current page, no
        // page core, no editor manager or no selection.
        val selectedTextRange = host.currentPage()?.pageCore?.textEditorManager?.selectedTextRange()
        if (selectedTextRange == null) {
            callback.fail("no focused input")
        } else {
            // The pair's first value becomes "start" and its second value becomes "end".
            val result = JSONObject()
                .put("start", selectedTextRange.first)
                .put("end", selectedTextRange.second)
            callback.onSuccess(result)
        }
    }

    private fun showSoftKeyboard() {
        KeyboardHelper.showKeyboard(host.activity)
    }

    private fun hideSoftKeyboard(callback: ICallback) {
        // Success is reported whether or not a top page with an editor manager exists.
        host.pageContainer()?.topPage()?.pageCore?.textEditorManager?.hideKeyboard()
        callback.onSuccess(null)
    }

    private fun updateInputWith(
        event: String,
        param: JSONObject,
        callback: ICallback,
        updateAction: (pageCore: PageCore) -> Unit
    ) {
        // getInt throws a JSONException when "webviewId" is missing or not numeric, unlike the
        // optInt used in AlertModule.
        val webviewId = param.getInt("webviewId")
        host.invokeOnPageCore(webviewId) { pageCore ->
            updateAction(pageCore)
            // Success is sent only from inside the block, after updateAction has run on the found
            // page core.
            callback.onSuccess(apiOk(event))
        }
    }
}
