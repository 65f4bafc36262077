package com.oblarex.kids.cmk.foundation

/**
 * Pure, side-effect-free report rules: input sanitization, the
 * success/pending distinction, and status/category resource keys.
 * "Recorded on this device" must never be presented as "successfully
 * sent" — success requires [ReportStatus.DeliveryConfirmed].
 */
object ReportPolicy {
    /**
     * The cap is in UTF-16 code units (String.length), not visible characters.
     */
    const val MAX_NOTE_LEN = 240

    /**
     * Strip control characters, collapse whitespace runs, and cap length
     * so the preview is bounded.
     */
    fun sanitize(note: String): String {
        val noControls = note.map {
            // Control characters become spaces rather than being removed, so "a\nb" yields "a b"
            // and keeps its word break.
            if (it.isISOControl()) ' ' else it
        }.joinToString(separator = "")
        // Collapsing and trimming happen before the cap, so only visible text counts. For example,
        // 300 spaces followed by "hi" yields "hi".
        val collapsed = Regex("\\s+").replace(noControls, " ").trim()
        return if (collapsed.length > MAX_NOTE_LEN) collapsed.substring(0, MAX_NOTE_LEN) else collapsed
    }

    /**
     * The note is sanitized here, so callers pass raw text.
     */
    fun record(category: ReportCategory, note: String, nowMillis: Long, id: String): SafetyReport = SafetyReport(
        id = id,
        category = category,
        notePreview = sanitize(note),
        createdAtMillis = nowMillis,
        status = ReportStatus.RecordedLocally,
    )

    /** Did the relay actually confirm delivery of the report. */
    fun isSuccess(status: ReportStatus): Boolean = status == ReportStatus.DeliveryConfirmed

    /** Relay accepted but no receipt yet — a "pending" state, never a success. */
    fun isPending(status: ReportStatus): Boolean = status == ReportStatus.SubmittedToBackend

    /**
     * This when is exhaustive, so a new ReportStatus will not compile until it gets a key.
     */
    fun statusKey(status: ReportStatus): String = when (status) {
        ReportStatus.NotConnected -> "cmk.safety.report.status.not_connected"
        ReportStatus.RecordedLocally -> "cmk.safety.report.status.recorded"
        ReportStatus.SubmittedToBackend -> "cmk.safety.report.status.submitted"
        ReportStatus.DeliveryConfirmed -> "cmk.safety.report.status.confirmed"
        ReportStatus.Failed -> "cmk.safety.report.status.failed"
    }

    fun categoryKey(category: ReportCategory): String = when (category) {
        ReportCategory.Bullying -> "cmk.safety.report.category.bullying"
        ReportCategory.UnsafeContent -> "cmk.safety.report.category.unsafe_content"
        ReportCategory.Contact -> "cmk.safety.report.category.contact"
        // SomethingElse maps to "other", not "something_else".
        ReportCategory.SomethingElse -> "cmk.safety.report.category.other"
    }
}
