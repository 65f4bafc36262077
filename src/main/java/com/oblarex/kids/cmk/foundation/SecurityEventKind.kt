package com.oblarex.kids.cmk.foundation

/** Kinds of security-relevant activity the family can be shown. */
enum class SecurityEventKind {
    /**
     * Every kind must be mapped in SecurityEventPolicy's exhaustive whens.
     */
    ConsentGranted,
    ConsentRevoked,
    DeviceRegistered,
    ReportRecorded,
    SosHeld,
    SessionRelocked,
}
