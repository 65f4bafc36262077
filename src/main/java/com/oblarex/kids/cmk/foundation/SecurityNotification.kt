/*
 * Immutable record of one notification, tied to a security event by eventId.
 */
package com.oblarex.kids.cmk.foundation

data class SecurityNotification(
    val id: String,
    val eventId: String,
    val kind: SecurityEventKind,
    val severity: SecurityEventSeverity,
    val atMillis: Long,
    val read: Boolean = false,
)
