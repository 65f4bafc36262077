/*
 * Records one event's guardian review state, with an optional review time.
 */
package com.oblarex.kids.cmk.foundation

data class SecurityReview(
    val eventId: String,
    val state: GuardianReviewState,
    val reviewedAtMillis: Long? = null,
)
