package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.content.SharedPreferences
import com.oblarex.kids.cmk.foundation.ui.ParentGateState
import com.oblarex.kids.cmk.foundation.ui.PinHasher

/**
 * Device-local store for the parent gate PIN + lockout state.
 *
 * Only a salted hash is persisted — the PIN itself is never stored.
 * Verification still accepts the legacy SHA-256 format, and a successful
 * legacy verification re-hashes into the versioned format ([verify]). The
 * stored hash is wrapped by [DeviceBinding] so a copied data dir is useless
 * off-device.
 */
class ParentGateStore(context: Context, private val binding: DeviceBinding = DeviceBinding()) {
    private val prefs = context.getSharedPreferences("cmk_parent_gate", Context.MODE_PRIVATE)

    /** True once any PIN (new or migrated-legacy) has been set. */
    fun hasPin(): Boolean = prefs.getString(KEY_HASH, null) != null

    /** True when this install has working Keystore-backed wrapping for new PINs. */
    fun isDeviceBound(): Boolean = binding.isDeviceBound()

    /** True when the CURRENT persisted PIN hash is Keystore-wrapped at rest. */
    fun storedHashIsKeystoreWrapped(): Boolean =
        prefs.getString(KEY_HASH, null)?.let { binding.isKeystoreWrapped(it) } ?: false

    /** Posture for the PERSISTED PIN; see [GuardianPolicy.deviceBindingPosture]. */
    fun guardianDeviceBindingPosture(): GuardianDeviceBindingPosture =
        GuardianPolicy.deviceBindingPosture(hasPin(), storedHashIsKeystoreWrapped())

    /**
     * Self-check: does a full wrap -> unwrap round-trip work on this device?
     * Proves a record written NOW is readable LATER.
     */
    fun keystoreRoundTripSelfCheck(): Boolean {
        val probe = "cmk-bind-probe"
        val wrapped = binding.wrap(probe)
        // A value that round-trips without Keystore wrapping still fails this check.
        if (!binding.isKeystoreWrapped(wrapped)) return false
        return binding.unwrap(wrapped) == probe
    }

    /**
     * Revoke-to-false self-check, through the REAL wrap/unwrap primitives.
     *
     * Proves that losing the wrapping key FAILS CLOSED: a probe wrapped under a
     * dedicated selfcheck alias reads `true` for [DeviceBinding.isKeystoreWrapped],
     * then after [DeviceBinding.deleteKey] [DeviceBinding.unwrap] returns null.
     * Uses its own alias so the key of the real PIN record is never touched.
     */
    fun keystoreFailClosedSelfCheck(): Boolean {
        val probe = DeviceBinding("cmk_selfcheck_wrap_v1")
        val marker = "cmk-failclosed-probe"
        val wrapped = probe.wrap(marker)
        // STEP 1: while the key is present, the probe must be wrapped.
        if (!probe.isKeystoreWrapped(wrapped)) return false
        // STEP 2: simulate the key loss.
        if (!probe.deleteKey()) return false
        // STEP 3: must now FAIL CLOSED (treated as not verified).
        return probe.unwrap(wrapped) == null
    }

    fun setPin(pin: String) {
        val salt = PinHasher.newSalt()
        val hash = PinHasher.hash(pin, salt)
        // The new hash and the removal of the legacy salt go in one edit, so no stored state pairs
        // the new hash with the old salt.
        prefs.edit()
            .putString(KEY_HASH, binding.wrap(hash))
            .remove(KEY_SALT_LEGACY)
            .apply()
    }

    fun verify(pin: String): Boolean {
        // No stored PIN, or a hash that cannot be unwrapped (for example after key loss), returns
        // false.
        val raw = prefs.getString(KEY_HASH, null) ?: return false
        val stored = binding.unwrap(raw) ?: return false
        if (PinHasher.isVersioned(stored)) {
            val ok = PinHasher.verify(pin, stored)
            // Re-wrap a verified hash that is not Keystore-wrapped yet.
            if (ok && !binding.isKeystoreWrapped(raw)) {
                // Runs only after a successful check, so a wrong PIN never rewrites the stored
                // record.
                prefs.edit().putString(KEY_HASH, binding.wrap(stored)).apply()
            }
            return ok
        }
        // Legacy SHA-256: verify, then re-hash in the versioned format.
        val legacySalt = prefs.getString(KEY_SALT_LEGACY, null) ?: return false
        val ok = PinHasher.verifyLegacySha256(pin, legacySalt, stored)
        if (ok) setPin(pin) // rewrite in the versioned format (drops pin_salt)
        return ok
    }

    /**
     * Missing keys read as zero, meaning no failed attempts and no lockout.
     */
    fun loadGateState(): ParentGateState = ParentGateState(
        failedAttempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0),
        lockedUntilMillis = prefs.getLong(KEY_LOCKED_UNTIL, 0L),
        lockoutLevel = prefs.getInt(KEY_LOCKOUT_LEVEL, 0),
    )

    fun saveGateState(state: ParentGateState) {
        // All three fields are written in one edit, so they change together.
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS, state.failedAttempts)
            .putLong(KEY_LOCKED_UNTIL, state.lockedUntilMillis)
            .putInt(KEY_LOCKOUT_LEVEL, state.lockoutLevel)
            .apply()
    }

    fun clearGateState() {
        prefs.edit()
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_LOCKED_UNTIL)
            .remove(KEY_LOCKOUT_LEVEL)
            .apply()
    }

    /** Removes the PIN entirely (hash + legacy salt + lockout). */
    fun clear() {
        // Hash and lockout state go in one edit; afterwards hasPin() is false and verify returns
        // false.
        prefs.edit()
            .remove(KEY_HASH)
            .remove(KEY_SALT_LEGACY)
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_LOCKED_UNTIL)
            .remove(KEY_LOCKOUT_LEVEL)
            .apply()
    }

    private companion object {
        const val KEY_HASH = "pin_hash"
        const val KEY_SALT_LEGACY = "pin_salt" // only present on un-migrated legacy installs
        const val KEY_FAILED_ATTEMPTS = "gate_failed_attempts"
        const val KEY_LOCKED_UNTIL = "gate_locked_until"
        const val KEY_LOCKOUT_LEVEL = "gate_lockout_level"
    }
}
