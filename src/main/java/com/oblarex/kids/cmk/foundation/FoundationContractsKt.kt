package com.oblarex.kids.cmk.foundation

/**
 * Convenience: apply a pure parser to a successful transport body; a body the
 * parser rejects becomes a Malformed failure with status 200. A transport
 * failure is passed through unchanged.
 */
inline fun <T : Any> FoundationOutcome<String>.mapParsed(
    parser: (String) -> T?,
): FoundationOutcome<T> = when (this) {
    is FoundationOutcome.Ok -> parser(value)?.let { FoundationOutcome.Ok(it) }
        ?: FoundationOutcome.Err(FoundationFailure.Malformed, 200, null)
    is FoundationOutcome.Err -> this
}
