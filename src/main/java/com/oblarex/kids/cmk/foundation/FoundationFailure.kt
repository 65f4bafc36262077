package com.oblarex.kids.cmk.foundation

/** Closed taxonomy of integration failures. */
enum class FoundationFailure {
    /**
     * Not a failure; it still has a key and is never retryable.
     */
    None,
    BadRequest,
    Unauthorized,
    Forbidden,
    NotFound,
    RateLimited,
    ServerError,
    Offline,
    Timeout,
    /** Body is not on the recorded shape for its claimed source; also the
     *  fallback for unrecognized statuses and transport errors. */
    Malformed,
}
