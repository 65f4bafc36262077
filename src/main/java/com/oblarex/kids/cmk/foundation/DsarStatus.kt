package com.oblarex.kids.cmk.foundation

/**
 * Lifecycle of a data-rights request.
 */
enum class DsarStatus {
    /** The action needs a backend that is not connected. */
    NotConnected,

    /** Captured on-device, pending transmission. */
    RecordedLocally,

    /** Confirmed as sent to the backend. */
    Submitted,

    /** Transmission attempted and failed. */
    Failed,
}
