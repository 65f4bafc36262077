package com.oblarex.kids.cmk.foundation

/**
 * Helper policy murni untuk review flagged event.
 */
object GuardianReviewPolicy {
    /**
     * Terapkan [action] untuk menghasilkan state berikutnya.
     *
     * Hasil hanya bergantung pada [action], bukan pada [current].
     */
    fun apply(current: GuardianReviewState, action: GuardianReviewAction): GuardianReviewState =
        when (action) {
            // Any state accepts any action, so Reset reopens a reviewed event and repeating an
            // action changes nothing.
            GuardianReviewAction.Review -> GuardianReviewState.Reviewed
            GuardianReviewAction.Escalate -> GuardianReviewState.Escalated
            GuardianReviewAction.Reset -> GuardianReviewState.PendingReview
        }

    /** True jika state masih membutuhkan perhatian Guardian. */
    fun requiresAttention(state: GuardianReviewState): Boolean =
        state != GuardianReviewState.Reviewed

    /** Status review tidak pernah ditampilkan ke child. */
    fun visibleToChild(): Boolean = false

    /** I18n key untuk state review. */
    fun key(state: GuardianReviewState): String = when (state) {
        GuardianReviewState.PendingReview -> "cmk.safety.review.pending"
        // Reviewed is the only state that clears requiresAttention; Escalated still needs
        // attention.
        GuardianReviewState.Reviewed -> "cmk.safety.review.reviewed"
        GuardianReviewState.Escalated -> "cmk.safety.review.escalated"
    }

    /** I18n key untuk action label di layar Guardian. */
    fun actionKey(action: GuardianReviewAction): String = when (action) {
        // Action keys are separate from state keys, so a button label can differ from the
        // resulting status text.
        GuardianReviewAction.Review -> "cmk.safety.review.action.review"
        GuardianReviewAction.Escalate -> "cmk.safety.review.action.escalate"
        GuardianReviewAction.Reset -> "cmk.safety.review.action.reset"
    }
}
