package com.oblarex.kids.cmk.foundation.ui.theme

/** Nav budget contract (3..4 main tabs; Guardian is not a tab). */
object CmkNavContract {
    /** Expected main destinations, in order. */
    val order = listOf("home", "learn", "explore", "safe")

    const val MIN_ITEMS = 3
    const val MAX_ITEMS = 4
    const val GUARDIAN_IS_TAB = false

    /**
     * Both bounds are inclusive, so 3 and 4 pass while 2 and 5 fail.
     */
    fun isValidTabCount(count: Int): Boolean = count in MIN_ITEMS..MAX_ITEMS
}
