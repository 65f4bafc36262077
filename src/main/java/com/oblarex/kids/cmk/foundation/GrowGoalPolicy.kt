/*
 * Builds the three weekly goals from CmkProgress counts and turns each goal's current and target
 * into a clamped fraction, a rounded percent and a completion flag; sync state is fixed at
 * Blocked.
 */
package com.oblarex.kids.cmk.foundation

import kotlin.math.roundToInt

object GrowGoalPolicy {
    const val WEEKLY_MESSAGES = 10
    const val WEEKLY_MISSIONS = 5
    const val WEEKLY_SESSIONS = 7

    fun progressFraction(goal: GrowGoalView): Float {
        // A zero or negative target yields 0 instead of dividing by zero.
        if (goal.target <= 0) return 0f
        return (goal.current.toFloat() / goal.target.toFloat()).coerceIn(0f, 1f)
    }

    fun percent(goal: GrowGoalView): Int {
        // Example: 7 of 10 gives 0.7, so 70; 12 of 10 clamps to 1.0, so 100.
        return (progressFraction(goal) * 100f).roundToInt()
    }

    /**
     * A non-positive target never counts as complete, matching its 0 fraction.
     */
    fun isComplete(goal: GrowGoalView): Boolean =
        goal.target > 0 && goal.current >= goal.target

    fun weeklyGoals(progress: CmkProgress): List<GrowGoalView> {
        return listOf(
            GrowGoalView(
                id = "grow.messages",
                titleKey = "cmk.grow.goal.messages",
                target = WEEKLY_MESSAGES,
                current = progress.messages
            ),
            GrowGoalView(
                id = "grow.missions",
                titleKey = "cmk.grow.goal.missions",
                target = WEEKLY_MISSIONS,
                current = progress.missions
            ),
            GrowGoalView(
                id = "grow.sessions",
                titleKey = "cmk.grow.goal.sessions",
                target = WEEKLY_SESSIONS,
                current = progress.sessions
            )
        )
    }

    fun syncState(): ServerSyncState = ServerSyncState.Blocked
}
