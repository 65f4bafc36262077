/*
 * Supplies a fixed catalogue of six explore entries. Each entry pairs an id with localisation keys
 * for its title and summary, a category id, an age span and an availability state.
 */
package com.oblarex.kids.cmk.foundation

object CmkExploreContent {
    /**
     * A new list is built on each call. The ids p1 to p6 are unique, and both keys embed the id:
     * p3 maps to cmk.explore.place.p3 and cmk.explore.detail.p3.summary. Museums and nature each
     * hold two entries. Every minAge is at most its maxAge, and the spans run from 4 to 17. Four
     * entries are Available, p2 is CachedOffline and p5 is Unavailable.
     */
    fun exploreDetails(): List<ExploreContentDetail> = listOf(
        ExploreContentDetail(
            id = "p1",
            titleKey = "cmk.explore.place.p1",
            summaryKey = "cmk.explore.detail.p1.summary",
            categoryId = "museums",
            minAge = 4,
            maxAge = 12,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p2",
            titleKey = "cmk.explore.place.p2",
            summaryKey = "cmk.explore.detail.p2.summary",
            categoryId = "nature",
            minAge = 4,
            maxAge = 17,
            availability = ExploreAvailability.CachedOffline,
        ),
        ExploreContentDetail(
            id = "p3",
            titleKey = "cmk.explore.place.p3",
            summaryKey = "cmk.explore.detail.p3.summary",
            categoryId = "culture",
            minAge = 8,
            maxAge = 17,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p4",
            titleKey = "cmk.explore.place.p4",
            summaryKey = "cmk.explore.detail.p4.summary",
            categoryId = "city",
            minAge = 6,
            maxAge = 14,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p5",
            titleKey = "cmk.explore.place.p5",
            summaryKey = "cmk.explore.detail.p5.summary",
            categoryId = "museums",
            minAge = 9,
            maxAge = 17,
            availability = ExploreAvailability.Unavailable,
        ),
        ExploreContentDetail(
            id = "p6",
            titleKey = "cmk.explore.place.p6",
            summaryKey = "cmk.explore.detail.p6.summary",
            categoryId = "nature",
            minAge = 4,
            maxAge = 10,
            availability = ExploreAvailability.Available,
        ),
    )
}
