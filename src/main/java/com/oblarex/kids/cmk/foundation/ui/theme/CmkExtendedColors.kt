/*
 * Holds the three extra colors that CmkTheme supplies beyond Material's color scheme.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

import androidx.compose.ui.graphics.Color

data class CmkExtendedColors(
    val brandText: Color,
    val guardianText: Color,
    val cardOverlay: Color,
)
