package com.oblarex.kids.cmk.foundation

/**
 * Privacy-safe device integrity verdict.
 */
data class DeviceIntegrity(
    val risk: DeviceIntegrityRisk,
    /** Probe names only (e.g. `build_tags_test_keys`). Never include paths, binaries, or keys. */
    val signals: List<String> = emptyList(),
) {
    /**
     * Any non-empty signal list from classification yields RootedOrDebuggable, so this is set
     * exactly then.
     */
    val isCompromised: Boolean get() = risk == DeviceIntegrityRisk.RootedOrDebuggable

    companion object {
        val Clean = DeviceIntegrity(risk = DeviceIntegrityRisk.Clean)
    }
}
