/*
 * Sets the timing rule for holding the SOS control: a hold completes once 1,500 ms have passed.
 */
package com.oblarex.kids.cmk.foundation.ui.components

object SosPolicy {
    const val HOLD_MS: Long = 1_500L
    const val MIN_CANCEL_HOLD_MS: Long = 0L

    fun isAvailableAlways(): Boolean = true

    fun holdComplete(elapsedMs: Long): Boolean = elapsedMs >= HOLD_MS

    /**
     * For example, 750 ms gives 0.5. Negative times clamp to 0, and any time past 1,500 ms clamps
     * to 1.
     */
    fun progress(elapsedMs: Long): Float = (elapsedMs / HOLD_MS.toFloat()).coerceIn(0f, 1f)
}
