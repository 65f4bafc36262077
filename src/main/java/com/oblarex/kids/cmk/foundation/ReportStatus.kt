package com.oblarex.kids.cmk.foundation

/**
 * Status of an adult-support report. A report must never present itself as
 * delivered unless a backend confirmed it: [SubmittedToBackend] is still
 * pending, and only [DeliveryConfirmed] counts as a success.
 */
enum class ReportStatus {
    /** No reporting backend is connected. */
    NotConnected,

    /** Saved to this device only. */
    RecordedLocally,

    /** Accepted by a relay but no delivery receipt yet — still pending, NOT a success. */
    SubmittedToBackend,

    /** A backend confirmed receipt. The only state the UI may call "sent". */
    DeliveryConfirmed,

    /** The report could not be delivered. */
    Failed,
}
