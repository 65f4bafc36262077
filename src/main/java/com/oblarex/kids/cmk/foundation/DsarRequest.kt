package com.oblarex.kids.cmk.foundation

/**
 * A recorded data-rights request, persisted as one entry in the local
 * request ledger ([DsarRequestStore]).
 */
data class DsarRequest(
    val id: String,
    val kind: DsarKind,
    val childProfileId: String,
    val familyId: String,
    val requestedAtMillis: Long,
    val status: DsarStatus,
)
