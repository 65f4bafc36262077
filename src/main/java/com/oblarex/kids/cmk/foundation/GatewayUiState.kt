/*
 * Closed set of states a gateway screen can show, from idle and loading through offline, timeout,
 * auth, consent and rate-limit failures to success or error; only RateLimited, Success and Error
 * carry data.
 */
package com.oblarex.kids.cmk.foundation

sealed class GatewayUiState {
    data object Idle : GatewayUiState()
    data object Loading : GatewayUiState()
    data object Offline : GatewayUiState()
    data object Timeout : GatewayUiState()
    data object Unauthorized : GatewayUiState()
    data object SessionExpired : GatewayUiState()
    data object ConsentRevoked : GatewayUiState()
    data class RateLimited(val retryAfterSec: Int?) : GatewayUiState()
    data class Success(val provider: String, val message: String) : GatewayUiState()
    data class Error(val code: String, val retryable: Boolean) : GatewayUiState()
}
