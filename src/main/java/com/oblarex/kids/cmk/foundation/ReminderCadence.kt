package com.oblarex.kids.cmk.foundation

/**
 * On-device reminder cadence.
 */
enum class ReminderCadence {
    Daily,      // every day
    Weekly,     // once a week
    /**
     * Off is a real member, not a null cadence.
     */
    Off,        // never reminds
}
