/*
 * Applies guardian review actions to an immutable map of reviews keyed by event id, using
 * GuardianReviewPolicy for transitions, and counts listed events that still require attention.
 */
package com.oblarex.kids.cmk.foundation

object SecurityReviewLedger {
    fun apply(
        reviews: Map<String, SecurityReview>,
        eventId: String,
        action: GuardianReviewAction,
        nowMillis: Long,
    ): Map<String, SecurityReview> {
        // Events with no entry count as PendingReview, both here and in pendingCount.
        val current = reviews[eventId]?.state ?: GuardianReviewState.PendingReview
        val next = GuardianReviewPolicy.apply(current, action)
        // A result of PendingReview clears the review time.
        val updated = SecurityReview(
            eventId = eventId,
            state = next,
            reviewedAtMillis = if (next == GuardianReviewState.PendingReview) null else nowMillis,
        )
        return reviews + (eventId to updated)
    }

    fun pendingCount(reviews: Map<String, SecurityReview>, eventIds: List<String>): Int {
        return eventIds.count { id ->
            GuardianReviewPolicy.requiresAttention(reviews[id]?.state ?: GuardianReviewState.PendingReview)
        }
    }
}
