/*
 * Turns a locale tag into a region code and looks it up in a fixed map, returning a NotConfigured
 * region with no contacts when no entry exists.
 */
package com.oblarex.kids.cmk.foundation

object EmergencyResourceRegistry {
    /** Static registry; regions without an entry are reported as not configured. */
    private val configuredRegions: Map<String, EmergencyRegion> = emptyMap()
    fun hasConfiguredContacts() = configuredRegions.values.any { it.contacts.isNotEmpty() }
    fun regionCodeForLocale(localeTag: String): String = when {
        localeTag.startsWith("ja") -> "JP"
        // Tested before the plain zh prefix, so zh-Hant and zh-TW map to TW, not CN.
        localeTag.startsWith("zh-Hant") || localeTag.contains("TW") || localeTag.contains("HK") -> "TW"
        localeTag.startsWith("zh") -> "CN"
        else -> "GLOBAL"
    }
    fun regionFor(localeTag: String): EmergencyRegion {
        val code = regionCodeForLocale(localeTag)
        return configuredRegions[code] ?: EmergencyRegion(code, EmergencyRegionStatus.NotConfigured)
    }
}
