/*
 * Maps each GatewayUiState to the translation keys, banner tone and available actions that
 * CmkStatePanel uses to describe it. titleKey and bodyKey share the same branch layout, so a
 * state's title and body stay paired, and Error states are split further by their code string.
 * titleKey, bodyKey and tone have no else branch, so each must handle a new state type before the
 * code compiles. retryable and sessionResettable fall back to false for any state they do not
 * list.
 */
package com.oblarex.kids.cmk.foundation.ui

import com.oblarex.kids.cmk.foundation.GatewayUiState
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

object CmkStateText {
    /**
     * Error codes not listed fall back to the common error title. For example,
     * provider_circuit_open yields cmk.state.circuit.title, while any other code yields
     * common.state.error.title.
     */
    fun titleKey(state: GatewayUiState): String = when (state) {
        GatewayUiState.Idle -> "cmk.state.idle.title"
        GatewayUiState.Loading -> "common.state.loading"
        GatewayUiState.Offline -> "learn.offline.banner"
        GatewayUiState.Timeout -> "cmk.state.timeout.title"
        is GatewayUiState.RateLimited -> "error.rate_limited.title"
        is GatewayUiState.Success -> "cmk.state.success.title"
        is GatewayUiState.ConsentRevoked -> "cmk.state.consent_revoked.title"
        is GatewayUiState.SessionExpired -> "cmk.state.session_expired.title"
        is GatewayUiState.Unauthorized -> "cmk.state.unauthorized.title"
        is GatewayUiState.Error -> when (state.code) {
            "idempotency_in_progress" -> "cmk.state.retrying.title"
            "live_call_budget_exceeded" -> "cmk.state.budget.title"
            "cross_family_denied" -> "cmk.state.cross_family.title"
            "provider_insufficient_balance" -> "cmk.state.balance.title"
            "provider_circuit_open" -> "cmk.state.circuit.title"
            else -> "common.state.error.title"
        }
    }

    /**
     * Branches mirror titleKey, so an Error with code live_call_budget_exceeded pairs
     * cmk.state.budget.title with cmk.state.budget.body.
     */
    fun bodyKey(state: GatewayUiState): String = when (state) {
        GatewayUiState.Idle -> "cmk.state.idle.body"
        GatewayUiState.Loading -> "common.state.loading_slow"
        GatewayUiState.Offline -> "common.state.offline.body"
        GatewayUiState.Timeout -> "cmk.state.timeout.body"
        is GatewayUiState.RateLimited -> "error.rate_limited.body"
        is GatewayUiState.Success -> "cmk.state.success.body"
        is GatewayUiState.ConsentRevoked -> "cmk.state.consent_revoked.body"
        is GatewayUiState.SessionExpired -> "cmk.state.session_expired.body"
        is GatewayUiState.Unauthorized -> "cmk.state.unauthorized.body"
        is GatewayUiState.Error -> when (state.code) {
            "idempotency_in_progress" -> "cmk.state.retrying.body"
            "live_call_budget_exceeded" -> "cmk.state.budget.body"
            "cross_family_denied" -> "cmk.state.cross_family.body"
            "provider_insufficient_balance" -> "cmk.state.balance.body"
            "provider_circuit_open" -> "cmk.state.circuit.body"
            else -> "common.state.error.body"
        }
    }

    /**
     * Error tone follows the state's retryable flag, not its code: a retryable error shows Warning
     * and any other error shows Error.
     */
    fun tone(state: GatewayUiState): CmkTone = when (state) {
        GatewayUiState.Idle -> CmkTone.Neutral
        GatewayUiState.Loading -> CmkTone.Info
        is GatewayUiState.Success -> CmkTone.Success
        GatewayUiState.Offline -> CmkTone.Offline
        GatewayUiState.Timeout -> CmkTone.Warning
        is GatewayUiState.RateLimited -> CmkTone.Warning
        is GatewayUiState.ConsentRevoked -> CmkTone.Error
        is GatewayUiState.SessionExpired -> CmkTone.Warning
        is GatewayUiState.Unauthorized -> CmkTone.Error
        is GatewayUiState.Error -> if (state.retryable) CmkTone.Warning else CmkTone.Error
    }

    /**
     * Offline, Timeout and RateLimited always count as retryable. An Error defers to its own flag,
     * and every other state, Loading included, does not.
     */
    fun retryable(state: GatewayUiState): Boolean = when (state) {
        GatewayUiState.Offline,
        GatewayUiState.Timeout,
        is GatewayUiState.RateLimited -> true
        is GatewayUiState.Error -> state.retryable
        else -> false
    }

    /**
     * These three states get a session-reset action in the panel instead of retry.
     */
    fun sessionResettable(state: GatewayUiState): Boolean = when (state) {
        is GatewayUiState.SessionExpired,
        is GatewayUiState.ConsentRevoked,
        is GatewayUiState.Unauthorized -> true
        else -> false
    }
}
