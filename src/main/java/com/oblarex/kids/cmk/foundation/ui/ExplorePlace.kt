package com.oblarex.kids.cmk.foundation.ui

/**
 * A place belongs to the ExploreCategory whose id equals categoryId.
 */
data class ExplorePlace(
    val id: String,
    /** i18n key for the place's name. */
    val nameKey: String,
    val categoryId: String,
    /** i18n key for the place's kind. */
    val kindKey: String,
)
