package com.oblarex.kids.cmk.foundation

/**
 * Registry of offline voice packs the app depends on.
 *
 * The installed map is empty, so every required locale reports as missing.
 */
object OfflineVoicePackRegistry {
    private val requiredLocales: List<String> = listOf(
        "ja-JP",       // Japanese
        "en",          // English
        "zh-Hans",     // Chinese Simplified
        "zh-Hant",     // Chinese Traditional
    )

    /**
     * Nothing ever adds to this map, so statusFor always returns Missing and fullyOfflineCapable
     * is false.
     */
    private val installed: Map<String, OfflineVoicePack> = emptyMap()

    fun getRequiredLocales(): List<String> = requiredLocales

    /**
     * Tags match exactly: "en-US" is not covered by an "en" entry.
     */
    fun statusFor(localeTag: String): OfflineVoicePackStatus =
        if (installed.containsKey(localeTag)) OfflineVoicePackStatus.Installed
        else OfflineVoicePackStatus.Missing

    fun isInstalled(localeTag: String): Boolean =
        statusFor(localeTag) == OfflineVoicePackStatus.Installed

    fun missingLocales(): List<String> = requiredLocales.filterNot(::isInstalled)

    fun fullyOfflineCapable(): Boolean = missingLocales().isEmpty()
}
