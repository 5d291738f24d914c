/*
 * Turns any throwable from a network call into a RequestException, choosing the error code by the
 * throwable's type. An existing RequestException is passed through unchanged.
 */
package app.network

import app.error.ErrorCode

import com.blankj.utilcode.util.LogUtils
import com.games.yikegames.logic.network.base.RequestException
import com.games.yikegames.logic.network.model.ErrorBodyModel
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.net.SocketException
import java.net.UnknownHostException

import retrofit2.HttpException

object ErrorMapper {
fun toRequestException(throwable: Throwable): RequestException {
    when (throwable) {
        is UnknownHostException -> {
            LogUtils.e("错误", throwable.message, throwable.cause, throwable.hashCode())
            return RequestException(ErrorCode.NETWORK_ERROR, throwable.message)
        }

        is HttpException -> {
            // An HTTP 200 that arrives as an exception takes its message and error from the JSON
            // error body. A missing body, or JSON that parses to null, yields an empty
            // ErrorBodyModel instead. Reading string() consumes the body.
            return if (throwable.code() == 200) {
                val errorBody = throwable.response()?.errorBody()?.string()?.let {
                    Gson().fromJson(it, ErrorBodyModel::class.java)
                } ?: ErrorBodyModel()
                RequestException(message = errorBody.message, error = errorBody.error)
            } else {
                // Any other status keeps the HTTP code as the error code and passes the exception
                // message twice.
                RequestException(
                    throwable.code(),
                    throwable.message,
                    throwable.message
                )
            }
        }

        is JsonParseException -> {
            return RequestException(ErrorCode.JSON_PARSE_ERROR, throwable.message)
        }

        is RequestException -> {
            return throwable
        }

        is SocketException -> {
            return RequestException(ErrorCode.NETWORK_ERROR, throwable.message)
        }

        else -> {
            return RequestException(ErrorCode.UNKNOWN, throwable.message)
        }
    }
}
}
