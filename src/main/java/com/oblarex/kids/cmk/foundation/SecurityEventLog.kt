package com.oblarex.kids.cmk.foundation

/**
 * A bounded, newest-first, in-memory log of [SecurityEvent]s.
 *
 * When full, the oldest *non-critical* events are dropped first, so critical
 * events are kept as long as any non-critical event can be dropped instead.
 *
 * @property maxEntries upper bound on retained events.
 */
class SecurityEventLog(private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {

    private val events = ArrayDeque<SecurityEvent>()

    /** Records [event] at the head (newest-first) and trims to [maxEntries]. */
    fun add(event: SecurityEvent): List<SecurityEvent> {
        events.addFirst(event)
        trim()
        return snapshot()
    }

    /** Marks the event [id] acknowledged; no-op if absent. Returns the snapshot. */
    fun acknowledge(id: String): List<SecurityEvent> {
        // Rebuilds the deque in the same order. Any duplicate entries sharing the id are all
        // acknowledged.
        val next = events.map { if (it.id == id) it.copy(acknowledged = true) else it }
        events.clear()
        next.forEach { events.addLast(it) }
        return snapshot()
    }

    /** Acknowledges everything currently in the log. */
    fun acknowledgeAll(): List<SecurityEvent> {
        val next = events.map { it.copy(acknowledged = true) }
        events.clear()
        next.forEach { events.addLast(it) }
        return snapshot()
    }

    /** Newest-first immutable snapshot of the log. */
    fun snapshot(): List<SecurityEvent> = events.toList()

    /** Number of events a guardian has not yet acknowledged. */
    fun unacknowledgedCount(): Int = events.count { !it.acknowledged }

    private fun trim() {
        // With maxEntries 0 or below, each added event is dropped straight away.
        while (events.size > maxEntries) {
            // Drop the oldest non-critical entry; if all are critical, drop the oldest.
            val removeIndex = events.indexOfLast { it.severity != SecurityEventSeverity.Critical }
                .takeIf { it >= 0 } ?: events.lastIndex
            events.removeAt(removeIndex)
        }
    }

    companion object {
        /** Default number of retained events. */
        const val DEFAULT_MAX_ENTRIES: Int = 50
    }
}
