/*
 * Maps a window width in dp to one of three size classes, and a navigation rail is used only for
 * the widest class.
 */
package com.oblarex.kids.cmk.foundation.ui

/**
 * Material 3 adaptive helpers (widthDp windows).
 */
object CmkAdaptiveLayout {
    const val MEDIUM_MIN_WIDTH_DP: Int = 600
    const val NAV_RAIL_MIN_WIDTH_DP: Int = 840

    enum class WindowClass { Compact, Medium, Expanded }

    /**
     * Example: 599 gives Compact, 600 and 839 give Medium, and 840 gives Expanded.
     */
    fun windowClass(widthDp: Int): WindowClass = when {
        widthDp < MEDIUM_MIN_WIDTH_DP -> WindowClass.Compact
        widthDp < NAV_RAIL_MIN_WIDTH_DP -> WindowClass.Medium
        else -> WindowClass.Expanded
    }

    fun usesNavigationRail(widthDp: Int): Boolean = windowClass(widthDp) == WindowClass.Expanded
}
