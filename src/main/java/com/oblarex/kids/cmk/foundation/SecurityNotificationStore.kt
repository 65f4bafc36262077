/*
 * Persists the notification history as a JSON array in its own private shared-preferences file,
 * parallel to the event store. Each notification is stored with its event id, kind, severity, time
 * and read flag. load drops entries that lack a readable kind, id or eventId and caps the result
 * at maxEntries. save caps the head of the list and returns what was written.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class SecurityNotificationStore(
    context: Context,
    private val maxEntries: Int = SecurityNotificationHistory.DEFAULT_MAX_ENTRIES,
) {
    private val prefs = context.getSharedPreferences(
        "cmk_security_notifications",
        Context.MODE_PRIVATE,
    )

    fun load(): List<SecurityNotification> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // The kind is required because the fallback severity is derived from it.
                val kind = runCatching { SecurityEventKind.valueOf(item.optString("kind")) }
                    .getOrNull()
                    ?: return@mapNotNull null
                val severity = runCatching {
                    SecurityEventSeverity.valueOf(item.optString("severity"))
                }.getOrNull() ?: SecurityEventPolicy.severityFor(kind)
                val id = item.optString("id")
                val eventId = item.optString("eventId")
                // optString returns an empty string for a missing key, so this rejects entries
                // that lack either id.
                if (id.isEmpty() || eventId.isEmpty()) return@mapNotNull null
                // Severity is raised to at least the policy value for the kind. read defaults to
                // false and atMillis to 0.
                SecurityNotification(
                    id = id,
                    eventId = eventId,
                    kind = kind,
                    severity = maxOf(severity, SecurityEventPolicy.severityFor(kind)),
                    atMillis = item.optLong("atMillis"),
                    read = item.optBoolean("read", false),
                )
            }
        }.getOrDefault(emptyList()).take(maxEntries)
    }

    fun save(items: List<SecurityNotification>): List<SecurityNotification> {
        val bounded = items.take(maxEntries)
        val array = JSONArray()
        bounded.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("eventId", item.eventId)
                    .put("kind", item.kind.name)
                    .put("severity", item.severity.name)
                    .put("atMillis", item.atMillis)
                    .put("read", item.read),
            )
        }
        prefs.edit().putString(KEY, array.toString()).apply()
        return bounded
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "notifications"
    }
}
