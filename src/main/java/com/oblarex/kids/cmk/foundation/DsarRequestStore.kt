package com.oblarex.kids.cmk.foundation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local, on-device log of data-rights requests, stored as one JSON array in a
 * private `SharedPreferences` file.
 */
class DsarRequestStore(context: Context) {

    private val prefs = context.getSharedPreferences("cmk_dsar", Context.MODE_PRIVATE)

    /** Every recorded request, oldest first. */
    fun requests(): List<DsarRequest> {
        // Nothing stored yet gives an empty list.
        val raw = prefs.getString(KEY_REQUESTS, null) ?: return emptyList()
        // Malformed JSON makes the whole ledger read as empty instead of throwing. The next append
        // then overwrites it with just the new request.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Array elements that are not objects are skipped.
                    val obj = array.optJSONObject(i) ?: continue
                    // Entries with an unknown kind are skipped; an unknown status falls back.
                    val kind = runCatching { DsarKind.valueOf(obj.optString("kind")) }
                        .getOrNull() ?: continue
                    val status = runCatching { DsarStatus.valueOf(obj.optString("status")) }
                        .getOrNull() ?: DsarStatus.RecordedLocally
                    // Missing string fields read as empty strings and a missing timestamp as 0,
                    // because the opt getters fall back to defaults.
                    add(
                        DsarRequest(
                            id = obj.optString("id"),
                            kind = kind,
                            childProfileId = obj.optString("childProfileId"),
                            familyId = obj.optString("familyId"),
                            requestedAtMillis = obj.optLong("requestedAtMillis"),
                            status = status,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Append [request] to the ledger and persist; returns the updated list. */
    fun append(request: DsarRequest): List<DsarRequest> {
        // The whole array is rebuilt from what requests() could parse. Skipped entries are
        // therefore dropped from storage on every append.
        val all = requests() + request
        val array = JSONArray()
        all.forEach { r ->
            array.put(
                JSONObject()
                    .put("id", r.id)
                    .put("kind", r.kind.name)
                    .put("childProfileId", r.childProfileId)
                    .put("familyId", r.familyId)
                    .put("requestedAtMillis", r.requestedAtMillis)
                    .put("status", r.status.name),
            )
        }
        // apply() writes to disk asynchronously, but the in-memory prefs already hold the new
        // value, so a following requests() call sees it.
        prefs.edit().putString(KEY_REQUESTS, array.toString()).apply()
        return all
    }

    /** Clear the ledger. */
    fun clear() {
        prefs.edit().remove(KEY_REQUESTS).apply()
    }

    private companion object {
        const val KEY_REQUESTS = "requests"
    }
}
