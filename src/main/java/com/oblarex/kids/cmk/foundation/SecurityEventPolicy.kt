/*
 * Gives each SecurityEventKind a severity and its i18n title and body keys, and gives each
 * severity its own label key. The severity chosen here controls retention in SecurityEventLog,
 * which drops the oldest non-Critical event first when it is full. Every `when` lists each enum
 * value and has no else branch, so adding a kind or severity fails to compile until it is mapped
 * here.
 */
package com.oblarex.kids.cmk.foundation

/**
 * Maps a [SecurityEventKind] to its i18n keys and a [SecurityEventSeverity].
 */
object SecurityEventPolicy {

    /**
     * Only ConsentRevoked is Critical, so when the log overflows it outlives every Warning and
     * Info event.
     */
    fun severityFor(kind: SecurityEventKind): SecurityEventSeverity = when (kind) {
        SecurityEventKind.ConsentRevoked -> SecurityEventSeverity.Critical
        // The log's trimming treats Warning and Info alike: both are dropped oldest-first before
        // any Critical event.
        SecurityEventKind.SosHeld,
        SecurityEventKind.ReportRecorded,
        SecurityEventKind.SessionRelocked,
        -> SecurityEventSeverity.Warning
        SecurityEventKind.ConsentGranted,
        SecurityEventKind.DeviceRegistered,
        -> SecurityEventSeverity.Info
    }

    /** i18n resource key for the short event title. */
    fun titleKey(kind: SecurityEventKind): String = when (kind) {
        SecurityEventKind.ConsentRevoked -> "cmk.safety.event.consent_revoked.title"
        SecurityEventKind.SosHeld -> "cmk.safety.event.sos_held.title"
        SecurityEventKind.ReportRecorded -> "cmk.safety.event.report_recorded.title"
        SecurityEventKind.SessionRelocked -> "cmk.safety.event.session_relocked.title"
        SecurityEventKind.ConsentGranted -> "cmk.safety.event.consent_granted.title"
        SecurityEventKind.DeviceRegistered -> "cmk.safety.event.device_registered.title"
    }

    /** i18n resource key for the plain-language event body. */
    fun bodyKey(kind: SecurityEventKind): String = when (kind) {
        // Each body key matches its title key, with ".body" in place of ".title".
        SecurityEventKind.ConsentRevoked -> "cmk.safety.event.consent_revoked.body"
        SecurityEventKind.SosHeld -> "cmk.safety.event.sos_held.body"
        SecurityEventKind.ReportRecorded -> "cmk.safety.event.report_recorded.body"
        SecurityEventKind.SessionRelocked -> "cmk.safety.event.session_relocked.body"
        SecurityEventKind.ConsentGranted -> "cmk.safety.event.consent_granted.body"
        SecurityEventKind.DeviceRegistered -> "cmk.safety.event.device_registered.body"
    }

    /** i18n resource key naming the severity. */
    fun severityKey(severity: SecurityEventSeverity): String = when (severity) {
        SecurityEventSeverity.Info -> "cmk.safety.severity.info"
        SecurityEventSeverity.Warning -> "cmk.safety.severity.warning"
        SecurityEventSeverity.Critical -> "cmk.safety.severity.critical"
    }
}
