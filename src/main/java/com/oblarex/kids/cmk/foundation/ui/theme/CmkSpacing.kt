package com.oblarex.kids.cmk.foundation.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tokens d'espacement CMK.
 *
 * [MinTouchTarget] : cible tactile minimale (56dp).
 */
object CmkSpacing {
    /**
     * Each step rises by 4dp up to xxl, then xxxl jumps by 8dp to 32dp.
     */
    val xs: Dp  = 4.dp
    val sm: Dp  = 8.dp
    val md: Dp  = 12.dp
    val lg: Dp  = 16.dp
    val xl: Dp  = 20.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp

    /** Cible tactile minimale CMK. */
    val MinTouchTarget: Dp = 56.dp
}
