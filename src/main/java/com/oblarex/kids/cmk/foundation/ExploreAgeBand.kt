/*
 * Three age groups that ExploreAgePolicy.band picks from an integer age.
 */
package com.oblarex.kids.cmk.foundation

enum class ExploreAgeBand { Younger, Middle, Older }
