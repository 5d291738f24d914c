/*
 * Holds a server reply's code, info and data, plus an error body's message and error text.
 */
package com.games.yikegames.logic.network.model

/**
 * 服务端返回体：code 为 1 表示成功
 */
data class ApiResponse<T>(val code: Int? = null, val info: String? = null, val data: T? = null) {
    /**
     * A null code counts as failure.
     */
    val success: Boolean get() = code == 1
}

data class ErrorBodyModel(val message: String? = null, val error: String? = null)
