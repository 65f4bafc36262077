/*
 * Keeps a bounded list of safety reports in private shared preferences, stored as one JSON array
 * string under a single key. add reads the whole list through load, appends the new report, trims
 * to the newest maxEntries and rewrites everything through persist. clear drops the key. load
 * rebuilds each row defensively, skipping unreadable rows, and a string that is not a JSON array
 * yields an empty list rather than an exception.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-local store for the adult-support feature's last reports.
 *
 * Reports are saved on this device only; a stored entry means "recorded on
 * this device", not "sent". Only the last [maxEntries] reports are kept.
 */
class ReportStore(context: Context, private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {
    private val prefs = context.getSharedPreferences("cmk_safety_reports", Context.MODE_PRIVATE)

    fun load(): List<SafetyReport> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val item = array.optJSONObject(i) ?: return@mapNotNull null
                // A row whose category name matches no enum constant is dropped entirely, unlike a
                // bad status, which falls back.
                val category = runCatching { ReportCategory.valueOf(item.optString("category")) }
                    .getOrNull() ?: return@mapNotNull null
                // Rows without a readable status load as RecordedLocally
                // instead of claiming a submitted/confirmed state.
                val status = runCatching { ReportStatus.valueOf(item.optString("status")) }
                    .getOrNull() ?: ReportStatus.RecordedLocally
                val id = item.optString("id")
                // optString gives an empty string for a missing id, so rows without an id are
                // skipped.
                if (id.isEmpty()) return@mapNotNull null
                SafetyReport(
                    id = id,
                    category = category,
                    notePreview = ReportPolicy.sanitize(item.optString("notePreview")),
                    createdAtMillis = item.optLong("createdAtMillis"),
                    status = status,
                )
            }
        }.getOrDefault(emptyList())
    }

    fun add(report: SafetyReport): List<SafetyReport> {
        // takeLast keeps the newest entries. With 20 stored and maxEntries 20, adding one gives
        // 21, and the oldest is dropped. A negative maxEntries makes takeLast throw.
        val next = (load() + report).takeLast(maxEntries)
        persist(next)
        return next
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun persist(reports: List<SafetyReport>) {
        val array = JSONArray()
        reports.forEach { report ->
            array.put(
                JSONObject()
                    .put("id", report.id)
                    .put("category", report.category.name)
                    .put("notePreview", report.notePreview)
                    .put("createdAtMillis", report.createdAtMillis)
                    .put("status", report.status.name),
            )
        }
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next load already sees this list.
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val KEY = "reports"
        const val DEFAULT_MAX_ENTRIES = 20
    }
}
