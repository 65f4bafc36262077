/*
 * Pairs a region code with its status and contacts, empty by default.
 */
package com.oblarex.kids.cmk.foundation

data class EmergencyRegion(val regionCode: String, val status: EmergencyRegionStatus, val contacts: List<EmergencyContact> = emptyList())
