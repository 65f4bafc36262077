package com.oblarex.kids.cmk.foundation.ui

/**
 * Explore category: an identity plus an i18n key for its label.
 */
data class ExploreCategory(
    /** Category identity. */
    val id: String,
    /** i18n key for the label. */
    val labelKey: String,
)
