package com.oblarex.kids.cmk.foundation

/** Blocks repeated submissions of the same key within a time window. */
class SubmissionGuard(
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
    private val maxKeys: Int = DEFAULT_MAX_KEYS,
) {
    /**
     * Insertion order makes the first key the oldest claim, which is evicted first.
     */
    private val claims = LinkedHashMap<String, Long>()

    /** Returns true if this key may start an action; false if blocked inside the window. */
    fun tryClaim(key: String, nowMillis: Long): Boolean {
        // Purging first keeps expired claims from counting toward maxKeys.
        purge(nowMillis)
        val at = claims[key]
        // With the 30 s window, a claim at 0 blocks the key until 29 999 and allows it again at 30
        // 000.
        if (at != null && nowMillis - at < windowMillis) return false
        claims[key] = nowMillis
        // Eviction can drop a claim still inside its window, and that key can then be claimed
        // early.
        while (claims.size > maxKeys) {
            val oldest = claims.keys.firstOrNull() ?: break
            claims.remove(oldest)
        }
        return true
    }

    fun release(key: String) {
        claims.remove(key)
    }

    fun isClaimed(key: String, nowMillis: Long): Boolean {
        val at = claims[key] ?: return false
        return (nowMillis - at) < windowMillis
    }

    fun size(): Int = claims.size

    private fun purge(nowMillis: Long) {
        val expired = claims.filterValues { nowMillis - it >= windowMillis }.keys
        expired.forEach { claims.remove(it) }
    }

    companion object {
        /** Oldest claims are evicted beyond this many keys. */
        const val DEFAULT_MAX_KEYS: Int = 32

        const val DEFAULT_WINDOW_MILLIS: Long = 30_000L
    }
}
