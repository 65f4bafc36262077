/*
 * Holds a health check's outcome: provider, live flag, credential source or error.
 */
package com.oblarex.kids.cmk.foundation

data class GatewayHealth(
    val ok: Boolean,
    val provider: String?,
    val liveDeepSeek: Boolean,
    val credentialSource: String?,
    val error: String?,
)
