/*
 * Ok holds a result; Err holds a failure, a status code and an optional retry delay. Because Err
 * extends FoundationOutcome<Nothing>, it fits any T.
 */
package com.oblarex.kids.cmk.foundation

sealed class FoundationOutcome<out T> {
    data class Ok<T>(val value: T) : FoundationOutcome<T>()

    data class Err(
        val failure: FoundationFailure,
        val statusCode: Int,
        val retryAfterSec: Int? = null,
    ) : FoundationOutcome<Nothing>()

    val isOk: Boolean get() = this is Ok<*>

    fun valueOrNull(): T? = (this as? Ok<T>)?.value
}
