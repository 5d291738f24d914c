/*
 * Models a request's states as a sealed set that a collector can match exhaustively; a failure
 * exposes its exception's message and code.
 */
package com.games.yikegames.logic.network.model

import com.games.yikegames.logic.network.base.RequestException

/**
 * 请求状态：开始 → 成功/空/失败 → 结束
 */
sealed class BaseResponse

class StartResponse : BaseResponse()

class SuccessResponse(val data: Any?) : BaseResponse()

class EmptyResponse : BaseResponse()

class FailureResponse(val exception: RequestException) : BaseResponse() {
    val info: String? get() = exception.errorMessage
    val code: Int? get() = exception.errorCode
}

class CompletionResponse : BaseResponse()
