/*
 * Pairs each numeric failure code with a short English message.
 */
package app.error

enum class ErrorCode(val code: Int, val message: String) {
    NETWORK_ERROR(1002, "network error"),
    JSON_PARSE_ERROR(1003, "data parse error"),
    UNKNOWN(1000, "unknown error")
}
