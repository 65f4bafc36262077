package com.oblarex.kids.cmk.foundation

/**
 * Whether the offline voice pack for a locale is present on this device.
 */
enum class OfflineVoicePackStatus {
    /**
     * statusFor returns Installed only for tags that are keys in installed.
     */
    Installed,
    Missing,
}
