package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists guardian review states of safety events in SharedPreferences.
 *
 * Stored object is a JSON map: { eventId → state name }.
 * Caps at [maxEntries] — only the last entries in insertion order are kept.
 */
class GuardianReviewStore(
    context: Context,
    private val maxEntries: Int = 200,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cmk_guardian_reviews", Context.MODE_PRIVATE)

    /**
     * Load persisted review states.
     * Returns an empty map when nothing has been stored yet or the data cannot be parsed.
     */
    fun load(): Map<String, GuardianReviewState> {
        // Nothing stored yet yields an empty map without touching the parser.
        val raw = prefs.getString(KEY, null) ?: return emptyMap()
        val result = LinkedHashMap<String, GuardianReviewState>()
        try {
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                // An unrecognised state name skips only that entry, so the other rows still load.
                val state = runCatching { GuardianReviewState.valueOf(obj.optString(id)) }.getOrNull()
                    ?: continue
                result[id] = state
            }
        } catch (_: Exception) {
            // Malformed JSON drops every entry rather than returning a partial map.
            return emptyMap()
        }
        // Trimming keeps the trailing entries in the order keys() yields them.
        return if (result.size <= maxEntries) result
        else result.entries.toList().takeLast(maxEntries).associate { it.key to it.value }
    }

    /**
     * Persist the current map, retaining only the most recent [maxEntries] entries.
     */
    fun save(reviews: Map<String, GuardianReviewState>) {
        val obj = JSONObject()
        // Which entries survive depends on the caller's map order. With 250 insertion-ordered
        // entries and maxEntries 200, the first 50 are dropped.
        for ((id, state) in reviews.entries.toList().takeLast(maxEntries)) {
            obj.put(id, state.name)
        }
        // apply() writes asynchronously, so a load straight after may still see older data.
        prefs.edit().putString(KEY, obj.toString()).apply()
    }

    /** Remove all stored data. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "reviews"
    }
}
