package com.oblarex.kids.cmk.foundation

/**
 * Guardian review state for safety-event rows.
 *
 * Persisted locally via [GuardianReviewStore].
 */
enum class GuardianReviewState {
    /** The safety event has not yet been reviewed by the guardian. */
    PendingReview,

    /** Guardian has marked this event as acknowledged / reviewed. */
    Reviewed,

    /** Guardian has marked this event as requiring escalation. */
    Escalated,
}
