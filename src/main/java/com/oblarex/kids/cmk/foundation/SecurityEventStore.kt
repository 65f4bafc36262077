/*
 * Serializes security events to a JSON array kept under one key in private shared preferences and
 * rebuilds them on load. save writes at most maxEntries events from the head of the list and
 * returns what it kept, so callers can adopt the trimmed list. load skips entries it cannot read
 * rather than failing, and clear deletes the key.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded JSON persistence for [SecurityEvent]s.
 *
 * Persists the event id, enum names and numeric values only.
 */
class SecurityEventStore(
    context: Context,
    private val maxEntries: Int = SecurityEventLog.DEFAULT_MAX_ENTRIES,
) {
    private val prefs =
        context.getSharedPreferences("cmk_security_events", Context.MODE_PRIVATE)

    /**
     * A missing key or unparseable JSON yields an empty list, while a single bad element is
     * skipped without discarding the rest.
     */
    fun load(): List<SecurityEvent> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // An unknown kind is dropped, not coerced.
                val kind = runCatching {
                    SecurityEventKind.valueOf(item.optString("kind"))
                }.getOrNull() ?: return@mapNotNull null
                // A missing or unknown severity name falls back to the policy severity for the
                // kind.
                val persistedSeverity = runCatching {
                    SecurityEventSeverity.valueOf(item.optString("severity"))
                }.getOrNull() ?: SecurityEventPolicy.severityFor(kind)
                val id = item.optString("id")
                if (id.isEmpty()) return@mapNotNull null
                // Severity is the higher of the stored and policy values by enum declaration
                // order, so a stored value can raise it but never lower it. atMillis defaults to 0
                // when absent.
                SecurityEvent(
                    id = id,
                    kind = kind,
                    severity = maxOf(persistedSeverity, SecurityEventPolicy.severityFor(kind)),
                    atMillis = item.optLong("atMillis"),
                    acknowledged = item.optBoolean("acknowledged", false),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(events: List<SecurityEvent>): List<SecurityEvent> {
        val bounded = events.take(maxEntries)
        val array = JSONArray()
        bounded.forEach { event ->
            array.put(
                JSONObject()
                    .put("id", event.id)
                    .put("kind", event.kind.name)
                    .put("severity", event.severity.name)
                    .put("atMillis", event.atMillis)
                    .put("acknowledged", event.acknowledged),
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY, array.toString()).apply()
        return bounded
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "events"
    }
}
