/*
 * Translates HTTP status codes and transport error strings into FoundationFailure values, then
 * maps each failure to retryability and a localization key. isRetryable and key list every
 * constant without an else, so a new FoundationFailure constant fails compilation until both are
 * extended.
 */
package com.oblarex.kids.cmk.foundation

/** Maps HTTP statuses and transport errors to failures, and failures to
 *  retryability and a localizable key. */
object FoundationFailureMapper {
    /**
     * Exact codes match before ranges: 429 is RateLimited, other 4xx such as 418 are Malformed,
     * 500 and above ServerError, and anything below 400, including 200, Malformed.
     */
    fun fromStatus(statusCode: Int): FoundationFailure = when (statusCode) {
        400 -> FoundationFailure.BadRequest
        401 -> FoundationFailure.Unauthorized
        403 -> FoundationFailure.Forbidden
        404 -> FoundationFailure.NotFound
        429 -> FoundationFailure.RateLimited
        in 500..Int.MAX_VALUE -> FoundationFailure.ServerError
        in 400..499 -> FoundationFailure.Malformed
        else -> FoundationFailure.Malformed
    }

    /**
     * Only the exact lowercase strings offline and timeout are recognized; null or any other text
     * is Malformed.
     */
    fun fromTransport(error: String?): FoundationFailure = when (error) {
        "offline" -> FoundationFailure.Offline
        "timeout" -> FoundationFailure.Timeout
        else -> FoundationFailure.Malformed
    }

    /**
     * Unknown 4xx codes and unknown transport errors both land on Malformed in the mappers above,
     * so they are never retried.
     */
    fun isRetryable(failure: FoundationFailure): Boolean = when (failure) {
        FoundationFailure.Offline,
        FoundationFailure.Timeout,
        FoundationFailure.ServerError,
        FoundationFailure.RateLimited,
        -> true
        FoundationFailure.None,
        FoundationFailure.BadRequest,
        FoundationFailure.Unauthorized,
        FoundationFailure.Forbidden,
        FoundationFailure.NotFound,
        FoundationFailure.Malformed,
        -> false
    }

    /**
     * Each key is cmk.integration.failure. followed by the constant in snake case, e.g.
     * RateLimited gives rate_limited.
     */
    fun key(failure: FoundationFailure): String = when (failure) {
        FoundationFailure.None -> "cmk.integration.failure.none"
        FoundationFailure.BadRequest -> "cmk.integration.failure.bad_request"
        FoundationFailure.Unauthorized -> "cmk.integration.failure.unauthorized"
        FoundationFailure.Forbidden -> "cmk.integration.failure.forbidden"
        FoundationFailure.NotFound -> "cmk.integration.failure.not_found"
        FoundationFailure.RateLimited -> "cmk.integration.failure.rate_limited"
        FoundationFailure.ServerError -> "cmk.integration.failure.server_error"
        FoundationFailure.Offline -> "cmk.integration.failure.offline"
        FoundationFailure.Timeout -> "cmk.integration.failure.timeout"
        FoundationFailure.Malformed -> "cmk.integration.failure.malformed"
    }
}
