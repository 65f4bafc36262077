package com.oblarex.kids.cmk.foundation

/**
 * load falls back to these defaults one key at a time.
 */
data class FamilySettings(
    val notificationsEnabled: Boolean = true,
    val safetyAlertsEnabled: Boolean = true,
    val reminderCadence: ReminderCadence = ReminderCadence.Weekly,
    /**
     * Never enabled at runtime: [FamilySettingsStore.load] and
     * [FamilySettingsStore.save] always force it false.
     */
    val marketingEnabled: Boolean = false,
)
