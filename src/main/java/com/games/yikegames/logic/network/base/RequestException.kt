/*
 * Carries a failed request's numeric code and message, built from an error code, a server
 * ApiResponse, or a message with an error text; the message also becomes the Exception's own
 * message.
 */
package com.games.yikegames.logic.network.base

import app.error.ErrorCode
import com.games.yikegames.logic.network.model.ApiResponse

class RequestException(
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val error: String? = null
) : Exception(errorMessage) {

    /**
     * A null message falls back to the code's own message.
     */
    constructor(code: ErrorCode, message: String?) : this(code.code, message ?: code.message)

    constructor(message: String?, error: String?) : this(null, message, error)

    /** 服务端返回失败时，取其 code 与 info */
    constructor(response: ApiResponse<*>) : this(response.code, response.info)

    val code: Int? get() = errorCode

    fun errorCode(): Int? = errorCode

    fun errorMessage(): String? = errorMessage

    fun errorInfo(): String = "code:$errorCode message:$errorMessage"
}
