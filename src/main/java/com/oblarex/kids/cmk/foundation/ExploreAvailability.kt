/*
 * Content access states; ExploreAgePolicy.availabilityKey turns each into a string key.
 */
package com.oblarex.kids.cmk.foundation

enum class ExploreAvailability { Available, CachedOffline, Unavailable }
