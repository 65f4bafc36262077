package com.oblarex.kids.cmk.foundation

/** How loudly the log surfaces an event. */
enum class SecurityEventSeverity {
    Info,
    Warning,
    /**
     * SecurityEventLog trims every other severity before this one.
     */
    Critical,
}
