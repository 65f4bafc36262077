/*
 * Holds raw Int, Long and Double constants for layout, shape radii, spacing, motion durations and
 * text sizes, so callers apply the dp, sp or millisecond units themselves. Some values are aliases
 * of others, so changing a base constant also changes its alias.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

/**
 * CMK design tokens. Product-wide constants that don’t fit `ColorScheme` / `Typography`.
 *
 * **Color is not defined here.**
 */
internal object CmkTokens {
    // --- Layout / shape (dp) ---
    const val MIN_TOUCH_TARGET_DP: Int = 56
    /**
     * Equal in value to SPACE_SM_DP (8) but declared on its own, so the two can be changed
     * independently.
     */
    const val MIN_TARGET_GAP_DP: Int = 8
    const val PRIMARY_CTA_HEIGHT_DP: Int = 64
    const val PIN_KEY_DP: Int = 64
    const val NAV_ICON_DP: Int = 32
    const val MAX_CONTENT_WIDTH_DP: Int = 720

    const val RADIUS_SMALL_DP: Int = 10
    const val RADIUS_MEDIUM_DP: Int = 16
    const val RADIUS_LARGE_DP: Int = 22
    const val RADIUS_EXTRA_LARGE_DP: Int = 28

    // --- Spacing (dp) ---
    const val SPACE_XS_DP: Int = 4
    const val SPACE_SM_DP: Int = 8
    const val SPACE_MD_DP: Int = 12
    const val SPACE_LG_DP: Int = 16
    const val SPACE_XL_DP: Int = 20
    const val SPACE_XXL_DP: Int = 24
    const val SPACE_XXXL_DP: Int = 32

    // --- Motion / behavior ---
    const val FEEDBACK_MAX_MS: Int = 100
    const val MOTION_MIN_MS: Int = 160
    const val MOTION_EMPHASIS_MS: Int = 240
    /**
     * Alias of MOTION_MIN_MS, so the quick duration is always 160 ms unless the minimum changes.
     */
    const val MOTION_QUICK_MS: Int = MOTION_MIN_MS
    const val MOTION_STANDARD_MS: Int = 200
    /**
     * Alias of MOTION_EMPHASIS_MS (240); MOTION_STANDARD_MS (200) lies between this and the 160 ms
     * minimum.
     */
    const val MOTION_MAX_MS: Int = MOTION_EMPHASIS_MS
    /**
     * The only duration typed as Long: 1_500 ms, which is 1.5 seconds.
     */
    const val SOS_HOLD_MS: Long = 1_500L

    // --- Typography sizes (sp) — whole numbers only ---
    const val DISPLAY_SP: Int = 32
    const val HEADLINE_LARGE_SP: Int = 30
    const val HEADLINE_MEDIUM_SP: Int = 28
    const val HEADLINE_SMALL_SP: Int = 24
    const val TITLE_LARGE_SP: Int = 24
    const val TITLE_MEDIUM_SP: Int = 22
    const val TITLE_SMALL_SP: Int = 20
    const val BODY_LARGE_SP: Int = 20
    /**
     * Same value as BODY_LARGE_SP, so the default body size is the large size, 20 sp.
     */
    const val BODY_DEFAULT_SP: Int = 20
    const val BODY_MEDIUM_SP: Int = 18
    const val BODY_SMALL_SP: Int = 18
    const val LABEL_LARGE_SP: Int = 18
    const val LABEL_MEDIUM_SP: Int = 16
    const val LABEL_SMALL_SP: Int = 16

    /** Body/label line-height ratio. */
    const val LINE_HEIGHT_RATIO: Double = 1.5

    /** Headings: roughly 24–32sp. */
    const val HEADING_MIN_SP: Int = 24
    /**
     * Equals DISPLAY_SP (32), and HEADING_MIN_SP equals HEADLINE_SMALL_SP (24).
     */
    const val HEADING_MAX_SP: Int = 32

    /** Minimum body/label size. */
    const val BODY_MIN_SP: Int = 18
}
