package com.oblarex.kids.cmk.foundation

/**
 * Overall safety-posture level of the device.
 */
enum class SafetyPostureLevel {
    /** All checks verified on this device. */
    Protected,

    /** Something that should be in a child-safe setup is missing. */
    Attention,

    /** The device could not be proven safe. */
    AtRisk,

    /** The posture could not be established. */
    Unknown,
}
