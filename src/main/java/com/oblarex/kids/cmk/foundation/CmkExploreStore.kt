/*
 * Keeps saved place ids in private shared preferences. Each toggle rereads the stored set and
 * writes back a new one.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context

/**
 * Persists user-saved exploration place IDs.
 */
class CmkExploreStore(context: Context) {
    private val prefs = context.getSharedPreferences("cmk_explore", Context.MODE_PRIVATE)

    /**
     * Returns a copy of the stored set, or an empty set when nothing is stored.
     */
    fun savedPlaceIds(): Set<String> =
        prefs.getStringSet(KEY_SAVED, emptySet())?.toSet() ?: emptySet()

    fun isSaved(placeId: String): Boolean = placeId in savedPlaceIds()

    fun toggleSavedPlace(placeId: String): Set<String> {
        val next = savedPlaceIds().toMutableSet()
        // add returns false for an id already present, so toggling p1 twice leaves the set as it
        // was.
        if (!next.add(placeId)) {
            next.remove(placeId)
        }
        prefs.edit().putStringSet(KEY_SAVED, next).apply()
        return next
    }

    private companion object {
        const val KEY_SAVED = "saved_place_ids"
    }
}
