/*
 * Holds the default family settings and the mapping between reminder cadences, their stored text
 * and their string keys.
 */
package com.oblarex.kids.cmk.foundation

object FamilySettingsPolicy {

    const val DAY_MILLIS: Long = 86_400_000L

    fun defaults(): FamilySettings = FamilySettings()

    /**
     * Matching ignores case, so the enum name "Daily" written by the store reads back as Daily,
     * while null or unknown text yields null.
     */
    fun parseCadence(raw: String?): ReminderCadence? = when (raw?.lowercase()) {
        "daily" -> ReminderCadence.Daily
        "weekly" -> ReminderCadence.Weekly
        "off" -> ReminderCadence.Off
        else -> null
    }

    fun cadenceKey(cadence: ReminderCadence): String = when (cadence) {
        ReminderCadence.Daily -> "cmk.family.settings.cadence.daily"
        ReminderCadence.Weekly -> "cmk.family.settings.cadence.weekly"
        ReminderCadence.Off -> "cmk.family.settings.cadence.off"
    }
}
