package com.oblarex.kids.cmk.foundation

import com.oblarex.kids.cmk.foundation.ui.ParentGatePolicy

/**
 * Helper policy murni untuk Parent Gate.
 */
object GuardianPolicy {
    /** Owner decision id. */
    const val OWNER_DECISION_ID: String = "AND-010"

    /** Policy id untuk identitas audit. */
    const val POLICY_ID: String = "ANDROID_GUARDIAN_POLICY"

    fun deviceBindingPosture(
        hasPin: Boolean,
        storedHashIsKeystoreWrapped: Boolean
    ): GuardianDeviceBindingPosture = when {
        // Checked first so a missing PIN is never reported as bound, even when the wrapped flag is
        // true.
        !hasPin -> GuardianDeviceBindingPosture.NoPinConfigured
        storedHashIsKeystoreWrapped -> GuardianDeviceBindingPosture.KeystoreBound
        else -> GuardianDeviceBindingPosture.PlainDegraded
    }

    /** I18n key untuk posture. */
    fun deviceBindingPostureKey(posture: GuardianDeviceBindingPosture): String = when (posture) {
        GuardianDeviceBindingPosture.NoPinConfigured -> "cmk.guardian.policy.device_binding.none"
        GuardianDeviceBindingPosture.KeystoreBound -> "cmk.guardian.policy.device_binding.keystore"
        GuardianDeviceBindingPosture.PlainDegraded -> "cmk.guardian.policy.device_binding.degraded"
    }

    /** Durasi lock per level, diambil dari [ParentGatePolicy]. */
    fun lockDurationMillisForLevel(level: Int): Long =
        ParentGatePolicy.lockDurationMillisForLevel(level)

    /**
     * Strict comparison: at exactly lockedUntilMillis the lock has ended.
     */
    fun isLocked(lockedUntilMillis: Long, nowMillis: Long): Boolean =
        nowMillis < lockedUntilMillis

    /** Remaining bulat ke atas agar 0.5 detik sisa tetap dibaca sebagai 1. */
    fun remainingLockSeconds(lockedUntilMillis: Long, nowMillis: Long): Long {
        val remainingMillis = lockedUntilMillis - nowMillis
        if (remainingMillis <= 0L) return 0L
        // Ceiling division: 1500 ms gives 2, 1 ms gives 1, so a locked gate never shows 0.
        return (remainingMillis + 999L) / 1000L
    }

    /**
     * PlainDegraded has a PIN but does not count as device bound.
     */
    fun isDeviceBoundPosture(posture: GuardianDeviceBindingPosture): Boolean =
        posture == GuardianDeviceBindingPosture.KeystoreBound
}
