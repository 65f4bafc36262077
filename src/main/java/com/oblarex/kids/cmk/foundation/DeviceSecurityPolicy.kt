package com.oblarex.kids.cmk.foundation

/**
 * Pure classification from raw probe signals to [DeviceIntegrity].
 * No Android APIs; safe to unit test.
 */
object DeviceSecurityPolicy {

    fun classify(rawSignals: List<String>): DeviceIntegrity {
        // Normalise first, e.g. [" su_binary", "su_binary", ""] becomes [su_binary].
        val signals = rawSignals
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Only an empty list after normalising gives Clean, with no signals attached.
        if (signals.isEmpty()) return DeviceIntegrity.Clean
        return DeviceIntegrity(
            risk = DeviceIntegrityRisk.RootedOrDebuggable,
            signals = signals,
        )
    }

    /** Guardian entry stays reachable even on compromised devices. */
    fun guardianGateAllowed(integrity: DeviceIntegrity): Boolean = true

    /** Parent-facing warning is advisory only. */
    fun requiresWarning(integrity: DeviceIntegrity): Boolean =
        integrity.isCompromised
}
