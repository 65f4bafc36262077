/*
 * Carries one chat call's outcome, read by retry policy and UI mapper.
 */
package com.oblarex.kids.cmk.foundation

data class GatewayChatResult(
    val ok: Boolean,
    val statusCode: Int,
    val provider: String?,
    val message: String?,
    val error: String?,
    val retryAfterSec: Int? = null,
)
