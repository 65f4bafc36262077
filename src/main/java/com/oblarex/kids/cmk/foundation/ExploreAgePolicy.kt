/*
 * Age rules for explore content: sorts an age into a band, keeps only items whose inclusive age
 * range holds the age, and maps availability values and bands to string keys.
 */
package com.oblarex.kids.cmk.foundation

object ExploreAgePolicy {
    const val ABSOLUTE_MIN_AGE = 4
    const val ABSOLUTE_MAX_AGE = 17
    /**
     * Upper bounds are inclusive: 8 gives Younger, 12 Middle, 13 Older, and any age up to 8, even
     * below zero, is Younger.
     */
    fun band(age: Int): ExploreAgeBand = when { age <= 8 -> ExploreAgeBand.Younger; age <= 12 -> ExploreAgeBand.Middle; else -> ExploreAgeBand.Older }
    /**
     * A reversed range such as min 10, max 6 rejects every age.
     */
    fun isAgeAppropriate(age: Int, minAge: Int, maxAge: Int) = minAge <= maxAge && age in minAge..maxAge
    fun filterForAge(items: List<ExploreContentDetail>, age: Int) = items.filter { isAgeAppropriate(age, it.minAge, it.maxAge) }
    fun availabilityKey(availability: ExploreAvailability): String = when (availability) {
        ExploreAvailability.Available -> "cmk.explore.detail.availability.available"
        ExploreAvailability.CachedOffline -> "cmk.explore.detail.availability.cached"
        ExploreAvailability.Unavailable -> "cmk.explore.detail.availability.unavailable"
    }
    fun bandKey(band: ExploreAgeBand): String = when (band) {
        ExploreAgeBand.Younger -> "cmk.explore.age.younger"
        ExploreAgeBand.Middle -> "cmk.explore.age.middle"
        ExploreAgeBand.Older -> "cmk.explore.age.older"
    }
    fun adaptationKey(band: ExploreAgeBand): String = when (band) {
        ExploreAgeBand.Younger -> "cmk.explore.adapt.younger"
        ExploreAgeBand.Middle -> "cmk.explore.adapt.middle"
        ExploreAgeBand.Older -> "cmk.explore.adapt.older"
    }
}
