/*
 * Turns a chat result into the UI state the screen shows. A success becomes Success; a failure is
 * matched on its error code, and unlisted codes fall into a generic Error.
 */
package com.oblarex.kids.cmk.foundation

object GatewayStateMapper {
    fun map(result: GatewayChatResult): GatewayUiState {
        if (result.ok) {
            // A missing provider is shown as mock and a missing message as an empty string.
            return GatewayUiState.Success(
                provider = result.provider ?: "mock",
                message = result.message.orEmpty(),
            )
        }
        // Matching is on the error string only, not the status. In the provider group, retryable
        // comes from GatewayRetryPolicy, so provider_auth_error and provider_bad_request give
        // false and the other four give true. Unlisted codes are retryable only for status -1 or
        // 500 and above: a null error with status 503 gives Error("unknown", retryable = true).
        return when (result.error) {
            "offline" -> GatewayUiState.Offline
            "timeout", "provider_timeout" -> GatewayUiState.Timeout
            "rate_limited", "provider_rate_limited" -> GatewayUiState.RateLimited(result.retryAfterSec)
            "parent_consent_required", "consent_not_active", "consent_revoked" -> GatewayUiState.ConsentRevoked
            "session_expired", "child_session_invalid" -> GatewayUiState.SessionExpired
            "unauthorized", "forbidden" -> GatewayUiState.Unauthorized
            "idempotency_in_progress" -> GatewayUiState.Error("idempotency_in_progress", retryable = true)
            "live_call_budget_exceeded" -> GatewayUiState.Error("live_call_budget_exceeded", retryable = false)
            "cross_family_denied" -> GatewayUiState.Error("cross_family_denied", retryable = false)
            "provider_insufficient_balance" -> GatewayUiState.Error("provider_insufficient_balance", retryable = false)
            "provider_circuit_open" -> GatewayUiState.Error("provider_circuit_open", retryable = true)
            "provider_network_error",
            "provider_malformed_response",
            "provider_auth_error",
            "provider_bad_request",
            "provider_unavailable",
            "provider_empty_response",
                -> GatewayUiState.Error(result.error, retryable = GatewayRetryPolicy.isRetryableError(result.error))
            "session_bootstrap_failed", "consent_grant_failed" -> GatewayUiState.Error(result.error, retryable = true)
            else -> GatewayUiState.Error(result.error ?: "unknown", retryable = result.statusCode == -1 || result.statusCode >= 500)
        }
    }
}
