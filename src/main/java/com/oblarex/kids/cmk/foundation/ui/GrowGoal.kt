package com.oblarex.kids.cmk.foundation.ui

import com.oblarex.kids.cmk.foundation.CmkProgress
import kotlin.math.roundToInt

object GrowGoal {
    /** The weekly target for each signal. */
    const val WEEKLY_MESSAGES = 10
    const val WEEKLY_MISSIONS = 5
    const val WEEKLY_SESSIONS = 7

    /** Overall progress 0f..1f, each signal capped at its target. */
    fun progress(counts: CmkProgress): Float {
        val messageShare = (counts.messages.toFloat() / WEEKLY_MESSAGES).coerceIn(0f, 1f)
        val missionShare = (counts.missions.toFloat() / WEEKLY_MISSIONS).coerceIn(0f, 1f)
        val sessionShare = (counts.sessions.toFloat() / WEEKLY_SESSIONS).coerceIn(0f, 1f)
        // Equal thirds, so a surplus never offsets a shortfall: 20 messages, 0 missions, 7
        // sessions gives (1+0+1)/3, about 0.67, or 67 percent.
        return (messageShare + missionShare + sessionShare) / 3f
    }

    /** Overall progress as a whole percent. */
    fun percent(counts: CmkProgress): Int = (progress(counts) * 100f).roundToInt()
}
