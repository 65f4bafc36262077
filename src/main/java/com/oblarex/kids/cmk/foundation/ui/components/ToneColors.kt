/*
 * Pairs a container color with the content color drawn on top of it.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import androidx.compose.ui.graphics.Color

data class ToneColors(val container: Color, val content: Color)
