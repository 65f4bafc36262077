package com.oblarex.kids.cmk.foundation

/** One entry in the guardian-visible security activity timeline. */
data class SecurityEvent(
    val id: String,
    val kind: SecurityEventKind,
    val severity: SecurityEventSeverity,
    val atMillis: Long,
    /** True once a guardian has acknowledged it. */
    val acknowledged: Boolean = false,
)
