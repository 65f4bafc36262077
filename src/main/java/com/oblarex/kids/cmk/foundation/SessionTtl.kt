package com.oblarex.kids.cmk.foundation

/** Client-side session expiry hint. */
object SessionTtl {
    fun isExpired(issuedAtMillis: Long, ttlSec: Int, nowMillis: Long): Boolean {
        // A TTL of zero or less means the session never expires.
        if (ttlSec <= 0) return false
        // Multiplying by 1000L widens to Long, so large TTLs do not overflow Int.
        val expiryMillis = issuedAtMillis + ttlSec * 1000L
        return nowMillis >= expiryMillis
    }

    /** Remaining time rounded up to whole seconds; null when there is no TTL. */
    fun remainingSec(issuedAtMillis: Long, ttlSec: Int, nowMillis: Long): Int? {
        if (ttlSec <= 0) return null
        val remainingMillis = issuedAtMillis + ttlSec * 1000L - nowMillis
        if (remainingMillis <= 0) return 0
        // Rounds up, so 1001 ms left gives 2 seconds.
        return ((remainingMillis + 999L) / 1000L).toInt()
    }
}
