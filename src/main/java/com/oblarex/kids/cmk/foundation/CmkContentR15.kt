package com.oblarex.kids.cmk.foundation

/**
 * Entries cover Available, CachedOffline (p2) and Unavailable (p5); categories repeat, e.g.
 * museums for p1 and p5.
 */
object CmkContentR15 {
    /**
     * Builds a new list on each call. Name and summary keys embed the entry id, e.g. p3 uses
     * cmk.explore.place.p3 and cmk.explore.detail.p3.summary, so keep them in step when adding
     * entries.
     */
    fun exploreDetails(): List<ExploreContentDetail> = listOf(
        ExploreContentDetail(
            id = "p1",
            nameKey = "cmk.explore.place.p1",
            summaryKey = "cmk.explore.detail.p1.summary",
            category = "museums",
            stayLength = 4,
            distanceKm = 12,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p2",
            nameKey = "cmk.explore.place.p2",
            summaryKey = "cmk.explore.detail.p2.summary",
            category = "nature",
            stayLength = 4,
            distanceKm = 17,
            availability = ExploreAvailability.CachedOffline,
        ),
        ExploreContentDetail(
            id = "p3",
            nameKey = "cmk.explore.place.p3",
            summaryKey = "cmk.explore.detail.p3.summary",
            category = "culture",
            stayLength = 8,
            distanceKm = 17,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p4",
            nameKey = "cmk.explore.place.p4",
            summaryKey = "cmk.explore.detail.p4.summary",
            category = "city",
            stayLength = 6,
            distanceKm = 14,
            availability = ExploreAvailability.Available,
        ),
        ExploreContentDetail(
            id = "p5",
            nameKey = "cmk.explore.place.p5",
            summaryKey = "cmk.explore.detail.p5.summary",
            category = "museums",
            stayLength = 9,
            distanceKm = 17,
            availability = ExploreAvailability.Unavailable,
        ),
        ExploreContentDetail(
            id = "p6",
            nameKey = "cmk.explore.place.p6",
            summaryKey = "cmk.explore.detail.p6.summary",
            category = "nature",
            stayLength = 4,
            distanceKm = 10,
            availability = ExploreAvailability.Available,
        ),
    )
}
