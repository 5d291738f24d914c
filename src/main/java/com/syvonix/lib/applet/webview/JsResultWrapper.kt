package com.syvonix.lib.applet.webview

/** The platform web view's dialog answers as the runtime's own ([JsResult], [JsPromptResult]); a null answer does nothing. */
object JsResultWrapper {

    fun wrap(result: android.webkit.JsResult?): JsResult = object : JsResult {
        override fun confirm() = result?.confirm() ?: Unit
        override fun cancel() = result?.cancel() ?: Unit
    }

    fun wrap(result: android.webkit.JsPromptResult?): JsPromptResult = object : JsPromptResult, JsResult by wrap(result as android.webkit.JsResult?) {
        override fun confirm(result: String?) = prompt?.confirm(result) ?: Unit
        private val prompt = result
    }
}
