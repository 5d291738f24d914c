package com.syvonix.lib.applet.webview

// The web view's answers the runtime's own client types hand on (platform or X5 web view alike).

/** The answer to a script's alert/confirm/beforeunload dialog. */
interface JsResult {
    fun confirm()
    fun cancel()
}

/** The answer to a script's prompt dialog. */
interface JsPromptResult : JsResult {
    fun confirm(result: String?)
}

/** Goes on with, or cancels, a load whose certificate was not accepted. */
interface SslErrorHandler {
    fun proceed()
    fun cancel()
}

/** Answers a server's HTTP authentication request. */
interface HttpAuthHandler {
    fun useHttpAuthUsernamePassword(): Boolean
    fun proceed(username: String?, password: String?)
    fun cancel()
}

/** A load's failure. */
interface WebResourceError {
    fun getErrorCode(): Int
    fun getDescription(): CharSequence?
}

/** Why a page's render process went away (the platform's or the X5 SDK's detail), as a client's onRenderProcessGone gets it. */
interface RenderProcessGoneDetail : WebViewClient.RenderProcessGoneListener {
    fun rendererPriorityAtExit(): Int
    fun didCrash(): Boolean
}
