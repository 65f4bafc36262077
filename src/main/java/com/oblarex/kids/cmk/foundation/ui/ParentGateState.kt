/*
 * Immutable lockout counters that ParentGatePolicy replaces with copies.
 */
package com.oblarex.kids.cmk.foundation.ui

data class ParentGateState(
    val failedAttempts: Int = 0,
    val lockedUntilMillis: Long = 0L,
    val lockoutLevel: Int = 0
)
