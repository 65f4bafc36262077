package com.oblarex.kids.cmk.foundation

/** A report filed under a fixed category. */
data class SafetyReport(
    val id: String,
    val category: ReportCategory,
    /** Short preview of the report's note. */
    val notePreview: String,
    val createdAtMillis: Long,
    val status: ReportStatus,
)
