package com.oblarex.kids.cmk.foundation

/**
 * A snapshot of the raw safety-relevant facts a device can observe.
 *
 * This is the single input to [SafetyPosturePolicy.level]. Each boolean is the
 * *fact*; the policy turns a bad fact into the worst matching level.
 */
data class SafetySignals(
    /** A guardian is linked to this device. */
    val guardianLinked: Boolean,
    /** The guardian's consent is currently active. */
    val consentActive: Boolean,
    /** The device is considered clean. */
    val deviceClean: Boolean,
    /** The device is currently online. */
    val online: Boolean,
    /** The foundation backend is connected. */
    val foundationConnected: Boolean,
)
