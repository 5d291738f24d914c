/*
 * Turns a suspending API call into a cold Flow of BaseResponse states for subclasses. Success maps
 * to a data or empty state, and any error maps to a FailureResponse built through ErrorMapper.
 */
package request

import com.blankj.utilcode.util.ObjectUtils
import com.games.yikegames.logic.network.base.RequestException
import com.games.yikegames.logic.network.model.ApiResponse
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import app.network.ErrorMapper
import app.session.AppStorage

abstract class ApiRequestHelper {

    /** The user's uid, the one in the stored app config. */
    protected fun uid(): String = AppStorage.getAppConfig().uid.orEmpty()

    /**
     * For requests the server answers without data: a successful reply carries the request's
     * key instead, so collectors see a SuccessResponse rather than an EmptyResponse.
     */
    protected fun <T> ApiResponse<*>.withData(data: T): ApiResponse<T> = ApiResponse(code, info, data)

    /**
     * Data counts as present only when it is non-null, not an empty list and not empty according
     * to ObjectUtils.isEmpty; for example, null and emptyList() both yield EmptyResponse.
     */
    private fun <T> buildResponse(data: T?): BaseResponse {
        return if (data != null && (data !is List<*> || data.isNotEmpty()) && !ObjectUtils.isEmpty(
                data
            )
        ) {
            SuccessResponse(data)
        } else {
            EmptyResponse()
        }
    }

    /**
     * Nothing runs until the Flow is collected, and flowOn moves function onto Dispatchers.IO. A
     * normal run emits StartResponse, then one Success, Empty or Failure response, then
     * CompletionResponse. If function throws, onCompletion still emits CompletionResponse first,
     * and the catch placed after it then emits the FailureResponse, so the order is Start,
     * Completion, Failure.
     */
    protected suspend fun <T> execute(function: suspend () -> ApiResponse<T>): Flow<BaseResponse> {
        return flow<BaseResponse> {
            val baseResponse: ApiResponse<T> = function.invoke()
            val apiResponse: BaseResponse
            apiResponse = if (baseResponse.success) {
                buildResponse(baseResponse.data)
            } else {
                FailureResponse(ErrorMapper.toRequestException(RequestException(baseResponse)))
            }
            emit(apiResponse)
        }.onStart {
            emit(StartResponse())
        }.onCompletion {
            emit(CompletionResponse())
        }.catch { exception: Throwable ->
            emit(FailureResponse(ErrorMapper.toRequestException(exception)))
        }.flowOn(Dispatchers.IO)
    }
}
