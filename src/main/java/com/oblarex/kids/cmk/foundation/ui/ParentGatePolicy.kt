/*
 * Decides parent-gate lockouts without mutating anything: each wrong PIN goes through
 * registerFailure, which counts up to MAX_ATTEMPTS and then sets a lock whose length grows with
 * lockoutLevel. isLocked and remainingLockSeconds read that lock against the caller's clock, and
 * reset clears it.
 */
package com.oblarex.kids.cmk.foundation.ui

object ParentGatePolicy {
    const val MIN_PIN_LENGTH: Int = 4
    const val MAX_PIN_LENGTH: Int = 6
    const val MAX_ATTEMPTS: Int = 5
    const val LOCK_MILLIS: Long = 600_000L
    const val MAX_LOCK_MILLIS: Long = 21_600_000L

    fun isLocked(state: ParentGateState, nowMillis: Long): Boolean {
        return nowMillis < state.lockedUntilMillis
    }

    /**
     * 锁定时长随锁定级别指数退避，上限为 MAX_LOCK_MILLIS。
     * 在 registerFailure 耗尽一整轮失败次数后用于计算本次锁定时长。
     */
    fun lockDurationMillisForLevel(level: Int): Long {
        val clamped = level.coerceIn(0, 10)
        // Level 0 gives 600,000 ms, level 5 gives 19,200,000 ms, and level 6 gives 38,400,000 ms,
        // which is capped to 21,600,000. Clamping the level to 10 keeps the shift from
        // overflowing.
        val scaled = LOCK_MILLIS shl clamped
        return if (scaled <= 0L || scaled > MAX_LOCK_MILLIS) MAX_LOCK_MILLIS else scaled
    }

    fun registerFailure(state: ParentGateState, nowMillis: Long): ParentGateState {
        val nextFailures = state.failedAttempts + 1
        if (nextFailures < MAX_ATTEMPTS) {
            return state.copy(failedAttempts = nextFailures)
        }
        return ParentGateState(
            failedAttempts = 0,
            lockedUntilMillis = nowMillis + lockDurationMillisForLevel(state.lockoutLevel),
            lockoutLevel = state.lockoutLevel + 1
        )
    }

    fun reset(): ParentGateState {
        return ParentGateState(failedAttempts = 0, lockedUntilMillis = 0L, lockoutLevel = 0)
    }

    fun isValidPin(pin: String): Boolean {
        return pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH && pin.all { it.isDigit() }
    }

    fun remainingLockSeconds(state: ParentGateState, nowMillis: Long): Long {
        val remainingMillis = state.lockedUntilMillis - nowMillis
        if (remainingMillis <= 0L) return 0L
        // Rounds up, so 1,500 ms left reads as 2 seconds and 1 ms reads as 1.
        return (remainingMillis + 999L) / 1000L
    }
}
