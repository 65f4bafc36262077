/*
 * Keeps an in-memory, size-bounded list of notifications with the newest first, and hands out
 * copies after each change. add pushes to the front and then trims. The mark-read methods rebuild
 * the deque from copied items because entries are immutable.
 */
package com.oblarex.kids.cmk.foundation

class SecurityNotificationHistory(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    private val items = ArrayDeque<SecurityNotification>()

    fun add(notification: SecurityNotification): List<SecurityNotification> {
        items.addFirst(notification)
        trim()
        return snapshot()
    }

    /**
     * Every entry with a matching id is marked. An unknown id leaves the contents unchanged,
     * though the deque is still rebuilt.
     */
    fun markRead(id: String): List<SecurityNotification> {
        val next = items.map { item ->
            if (item.id == id) item.copy(read = true) else item
        }
        items.clear()
        next.forEach { items.addLast(it) }
        return snapshot()
    }

    fun markAllRead(): List<SecurityNotification> {
        val next = snapshot().map { it.copy(read = true) }
        items.clear()
        next.forEach { items.addLast(it) }
        // The returned list has the same contents as a new snapshot.
        return next
    }

    fun unreadCount(): Int = items.count { !it.read }

    fun snapshot(): List<SecurityNotification> = items.toList()

    // Evicts the oldest non-critical entry first; only when all are critical is the oldest dropped.
    private fun trim() {
        while (items.size > maxEntries) {
            // With maxEntries 2 and [Critical, Warning, Critical] newest-first, index 1 is removed.
            val removeIndex = items.indexOfLast { it.severity != SecurityEventSeverity.Critical }
            items.removeAt(if (removeIndex >= 0) removeIndex else items.lastIndex)
        }
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES = 100
    }
}
