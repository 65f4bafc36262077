/*
 * Two states; EmergencyResourceRegistry.regionFor assigns NotConfigured to codes missing from its
 * map.
 */
package com.oblarex.kids.cmk.foundation

enum class EmergencyRegionStatus { NotConfigured, Configured }
