/*
 * Keeps a font scale within 0.85 to 1.60; clamp maps NaN to 1.0 and 2.0 to 1.60.
 */
package com.oblarex.kids.cmk.foundation

object FontScalePolicy {
    const val MIN_SCALE = 0.85f
    const val MAX_SCALE = 1.60f

    fun clamp(scale: Float): Float = when {
        scale.isNaN() -> 1.0f
        scale < MIN_SCALE -> MIN_SCALE
        scale > MAX_SCALE -> MAX_SCALE
        else -> scale
    }

    fun isWithinBounds(scale: Float): Boolean =
        !scale.isNaN() && scale >= MIN_SCALE && scale <= MAX_SCALE
}
