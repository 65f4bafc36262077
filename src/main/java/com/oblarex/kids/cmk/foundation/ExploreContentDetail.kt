/*
 * Explore item with text keys, category, inclusive age range and availability.
 */
package com.oblarex.kids.cmk.foundation

data class ExploreContentDetail(val id: String, val titleKey: String, val summaryKey: String, val categoryId: String, val minAge: Int, val maxAge: Int, val availability: ExploreAvailability)
