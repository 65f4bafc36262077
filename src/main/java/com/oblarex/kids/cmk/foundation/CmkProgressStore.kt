/*
 * Keeps three counters in private shared preferences. load reads them with zero defaults. Each
 * record call loads, adds one and writes all three back, while save and reset replace the stored
 * values outright.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context

/** Local progress persistence. */
class CmkProgressStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("cmk_progress", Context.MODE_PRIVATE)

    fun load(): CmkProgress = CmkProgress(
        messages = prefs.getInt(KEY_MESSAGES, 0),
        missions = prefs.getInt(KEY_MISSIONS, 0),
        sessions = prefs.getInt(KEY_SESSIONS, 0),
    )

    fun recordMessage(): CmkProgress = bump(KEY_MESSAGES)
    fun recordMission(): CmkProgress = bump(KEY_MISSIONS)
    fun recordSession(): CmkProgress = bump(KEY_SESSIONS)

    fun reset(): CmkProgress {
        // clear removes every key in this file, so a following load yields zeros.
        prefs.edit().clear().apply()
        return CmkProgress()
    }

    /** Stores the given counters, replacing the persisted values. */
    fun save(progress: CmkProgress): CmkProgress {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after already sees these counts.
        prefs.edit()
            .putInt(KEY_MESSAGES, progress.messages)
            .putInt(KEY_MISSIONS, progress.missions)
            .putInt(KEY_SESSIONS, progress.sessions)
            .apply()
        return progress
    }

    private fun bump(key: String): CmkProgress {
        val next = load().let {
            // Only the three record methods call bump, and any key other than the messages or
            // missions key increments sessions.
            when (key) {
                KEY_MESSAGES -> it.copy(messages = it.messages + 1)
                KEY_MISSIONS -> it.copy(missions = it.missions + 1)
                else -> it.copy(sessions = it.sessions + 1)
            }
        }
        // All three counters are rewritten. With stored counts 2, 0, 5, recordMission stores and
        // returns 2, 1, 5.
        prefs.edit()
            .putInt(KEY_MESSAGES, next.messages)
            .putInt(KEY_MISSIONS, next.missions)
            .putInt(KEY_SESSIONS, next.sessions)
            .apply()
        return next
    }

    private companion object {
        const val KEY_MESSAGES = "messages"
        const val KEY_MISSIONS = "missions"
        const val KEY_SESSIONS = "sessions"
    }
}
