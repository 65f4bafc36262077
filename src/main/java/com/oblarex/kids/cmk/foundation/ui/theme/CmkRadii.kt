package com.oblarex.kids.cmk.foundation.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Tokens de rayon CMK.
 *
 * [sm] — 8dp
 * [md] — 12dp
 * [lg] — 16dp
 * [pill] — 50 % (coins entièrement arrondis)
 */
object CmkRadii {
    val sm   = RoundedCornerShape(8.dp)
    val md   = RoundedCornerShape(12.dp)
    val lg   = RoundedCornerShape(16.dp)
    /**
     * An Int is a percentage of the shorter side, so a 40dp-high shape gets 20dp corners and fully
     * round ends.
     */
    val pill = RoundedCornerShape(50)
}
