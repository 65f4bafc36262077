package com.oblarex.kids.cmk.foundation

object FamilyReminderPolicy {

    fun intervalMillis(cadence: ReminderCadence): Long? = when (cadence) {
        ReminderCadence.Daily -> FamilySettingsPolicy.DAY_MILLIS
        ReminderCadence.Weekly -> 7 * FamilySettingsPolicy.DAY_MILLIS
        ReminderCadence.Off -> null
    }

    /**
     * A reminder is due when it is enabled and either has never fired or the
     * cadence interval has elapsed since the last delivery.
     */
    fun isDue(cadence: ReminderCadence, lastDeliveredMillis: Long?, nowMillis: Long): Boolean {
        val interval = intervalMillis(cadence) ?: return false
        if (lastDeliveredMillis == null) return true
        // A clock at or before the last delivery, for example after being set back, is never due.
        // This keeps the subtraction below from going negative.
        if (nowMillis <= lastDeliveredMillis) return false
        return nowMillis - lastDeliveredMillis >= interval
    }

    /** Next due timestamp for an enabled cadence, or null when off or never delivered. */
    fun nextDueMillis(cadence: ReminderCadence, lastDeliveredMillis: Long?): Long? {
        val interval = intervalMillis(cadence) ?: return null
        // Never delivered gives null here, even though isDue treats that case as due at once.
        return lastDeliveredMillis?.plus(interval)
    }
}
