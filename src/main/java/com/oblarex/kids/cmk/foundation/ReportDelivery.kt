package com.oblarex.kids.cmk.foundation

/** Back-end relay state for a safety report. */
enum class ReportDelivery {
    /** Saved on this device only. */
    RecordedLocally,

    /** Accepted by the backend relay; receipt not yet confirmed. */
    SubmittedToBackend,

    /** Backend confirmed the delivery. */
    DeliveryConfirmed,

    /** The relay was tried and rejected/errored. */
    Failed,
}
