/*
 * Persists FamilySettings in a private SharedPreferences file. load rebuilds settings from stored
 * values, falling back to the policy defaults, and save writes them back. Both paths force
 * marketingEnabled to false, and its value is never stored.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.content.SharedPreferences

class FamilySettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cmk_family_settings", Context.MODE_PRIVATE)

    fun load(): FamilySettings {
        val defaults = FamilySettingsPolicy.defaults()
        return FamilySettings(
            notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS, defaults.notificationsEnabled),
            safetyAlertsEnabled = prefs.getBoolean(KEY_SAFETY_ALERTS, defaults.safetyAlertsEnabled),
            reminderCadence = FamilySettingsPolicy.parseCadence(prefs.getString(KEY_CADENCE, null))
                ?: defaults.reminderCadence,
            marketingEnabled = false,
        )
    }

    /**
     * Returns the normalized copy so the caller holds exactly what was written. apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    fun save(settings: FamilySettings): FamilySettings {
        val normalized = settings.copy(marketingEnabled = false)
        prefs.edit()
            .putBoolean(KEY_NOTIFICATIONS, normalized.notificationsEnabled)
            .putBoolean(KEY_SAFETY_ALERTS, normalized.safetyAlertsEnabled)
            .putString(KEY_CADENCE, normalized.reminderCadence.name)
            .apply()
        return normalized
    }

    private companion object {
        const val KEY_NOTIFICATIONS = "notificationsEnabled"
        const val KEY_SAFETY_ALERTS = "safetyAlertsEnabled"
        const val KEY_CADENCE = "reminderCadence"
    }
}
