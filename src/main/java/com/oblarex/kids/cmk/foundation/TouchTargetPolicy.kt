package com.oblarex.kids.cmk.foundation

/** Minimum touch target size in dp. */
object TouchTargetPolicy {
    const val MIN_TOUCH_DP = 48

    /**
     * Both sides must reach 48 dp, so 48 by 40 fails.
     */
    fun meetsMinimum(widthDp: Int, heightDp: Int): Boolean =
        widthDp >= MIN_TOUCH_DP && heightDp >= MIN_TOUCH_DP
}
