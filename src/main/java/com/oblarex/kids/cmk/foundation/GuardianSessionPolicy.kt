package com.oblarex.kids.cmk.foundation

/**
 * Pure session-lock policy — no Android dependency.
 *
 * Rule: if the authenticated UI has been idle for [IDLE_TIMEOUT_MILLIS] ms,
 * the session should be re-locked.
 *
 * Chosen idle timeout: 15 minutes (900 000 ms).
 *
 * Callers inject `nowMillis` so this is fully unit-testable without Android.
 */
object GuardianSessionPolicy {

    /**
     * Default idle timeout in milliseconds.
     * 15 minutes.
     */
    const val IDLE_TIMEOUT_MILLIS: Long = 15L * 60L * 1_000L   // 900_000 ms

    /**
     * Returns true when the session should be re-locked because the idle
     * period has elapsed.
     *
     * @param lastActivityMillis  Timestamp of the last user interaction.
     * @param nowMillis           Current timestamp (injectable for tests).
     * @return                    true → session MUST be re-locked.
     */
    fun shouldRelock(lastActivityMillis: Long, nowMillis: Long): Boolean {
        // Equal timestamps, or a clock that moved backwards, never re-lock.
        if (nowMillis <= lastActivityMillis) return false
        // The comparison is inclusive, so idling exactly 900_000 ms re-locks.
        return (nowMillis - lastActivityMillis) >= IDLE_TIMEOUT_MILLIS
    }

    /**
     * Returns the remaining idle time in milliseconds before the next
     * automatic re-lock, or 0 if the timeout has already elapsed.
     */
    fun remainingIdleMillis(lastActivityMillis: Long, nowMillis: Long): Long {
        // This is not clamped above, so a future lastActivityMillis gives more than the timeout.
        val remaining = IDLE_TIMEOUT_MILLIS - (nowMillis - lastActivityMillis)
        return if (remaining < 0) 0L else remaining
    }

    /**
     * Returns remaining idle time in whole seconds, rounded up.
     */
    fun remainingIdleSec(lastActivityMillis: Long, nowMillis: Long): Long =
        (remainingIdleMillis(lastActivityMillis, nowMillis) + 999L) / 1_000L
}
