/*
 * Holds a consent lookup's outcome: active flag, expiry, revocation time or error.
 */
package com.oblarex.kids.cmk.foundation

data class GatewayConsentStatus(
    val ok: Boolean,
    val active: Boolean?,
    val expiresAt: String?,
    val revokedAt: String?,
    val error: String?,
)
