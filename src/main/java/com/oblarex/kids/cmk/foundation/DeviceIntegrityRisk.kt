package com.oblarex.kids.cmk.foundation

/** Coarse install-device integrity. */
enum class DeviceIntegrityRisk {
    Clean,
    /**
     * Assigned whenever at least one probe signal survives classification.
     */
    RootedOrDebuggable,
}
