/*
 * Decides whether a failed chat result earns another attempt and how long to wait before it:
 * shouldRetry judges the result and attempt count, and backoffMillis gives the delay.
 * newIdempotencyKey returns a random UUID with a fixed prefix.
 */
package com.oblarex.kids.cmk.foundation

import java.util.UUID

object GatewayRetryPolicy {
    const val MAX_ATTEMPTS = 3
    private const val BASE_BACKOFF_MS = 400L
    private const val MAX_BACKOFF_MS = 4_000L
    private const val MAX_RETRY_AFTER_SEC = 30

    private val RETRYABLE_ERRORS =
        setOf(
            "provider_timeout",
            "provider_unavailable",
            "provider_network_error",
            "provider_malformed_response",
            "provider_empty_response",
            "provider_circuit_open",
            "idempotency_in_progress",
            "timeout",
            "offline",
        )

    private val NON_RETRYABLE_ERRORS =
        setOf(
            "unauthorized",
            "forbidden",
            "cross_family_denied",
            "child_session_invalid",
            "parent_consent_required",
            "consent_not_active",
            "consent_revoked",
            "provider_auth_error",
            "provider_insufficient_balance",
            "provider_bad_request",
            "rate_limited",
            "live_call_budget_exceeded",
        )

    fun isRetryableError(error: String?): Boolean =
        error != null && error in RETRYABLE_ERRORS

    fun isRetryableStatus(statusCode: Int): Boolean =
        statusCode == 408 || statusCode == 429 || statusCode >= 500

    fun shouldRetry(result: GatewayChatResult, attempt: Int, maxAttempts: Int = MAX_ATTEMPTS): Boolean {
        if (result.ok) return false
        // Attempts count from zero, so with the default of 3 only attempts 0 and 1 can retry.
        if (attempt + 1 >= maxAttempts) return false
        // Fatal codes veto first, so rate_limited with status 429 is not retried.
        if (result.error != null && result.error in NON_RETRYABLE_ERRORS) return false
        if (isRetryableError(result.error)) return true
        // Null or unlisted codes fall back to the status: 408, 429 or any 5xx.
        return isRetryableStatus(result.statusCode)
    }

    fun backoffMillis(attempt: Int, retryAfterSec: Int? = null): Long {
        // A positive server hint wins (capped); otherwise exponential backoff.
        retryAfterSec?.takeIf { it > 0 }?.let {
            return (it.coerceAtMost(MAX_RETRY_AFTER_SEC) * 1_000L)
        }
        // The shift is capped at 10; attempt 0 gives 400 ms, 1 gives 800, 2 gives 1600, 3 gives
        // 3200, and 4 and up hit the 4000 ms cap.
        val exp = BASE_BACKOFF_MS shl attempt.coerceIn(0, 10)
        return exp.coerceAtMost(MAX_BACKOFF_MS)
    }

    fun newIdempotencyKey(): String = "cmk-req-${UUID.randomUUID()}"
}
