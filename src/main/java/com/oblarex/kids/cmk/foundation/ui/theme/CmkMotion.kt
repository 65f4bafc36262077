/*
 * Reads the system animator duration scale to detect when animations are turned off, and bounds
 * durations to the CmkTokens motion range.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

import android.content.Context
import android.provider.Settings

/** Motion guards: reduced-motion detection and duration clamping. */
object CmkMotion {
    fun isReducedMotion(context: Context): Boolean {
        // Any exception from the settings read falls back to 1f, so a failure reports motion as
        // enabled.
        val scale = runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
        }.getOrDefault(1f)
        return scale <= 0f
    }

    fun clampDuration(durationMs: Int): Int = durationMs.coerceIn(CmkTokens.MOTION_MIN_MS, CmkTokens.MOTION_MAX_MS)
}
