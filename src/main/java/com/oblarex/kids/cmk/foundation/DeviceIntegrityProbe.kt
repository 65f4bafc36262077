/*
 * Gathers named signals from the build tags, the build type and the presence of su files, then
 * passes them to DeviceSecurityPolicy.classify to get the verdict. The emulator check is separate
 * and does not feed the verdict.
 */
package com.oblarex.kids.cmk.foundation

import android.os.Build
import java.io.File

/**
 * Best-effort integrity probe for the install device.
 *
 * Signal lists record probe names only (never paths, binary names, certificates, or keys).
 */
object DeviceIntegrityProbe {

    fun probe(): DeviceIntegrity {
        val signals = mutableListOf<String>()

        // Build.TAGS may be null; the == true comparison treats null as no signal.
        if (Build.TAGS?.contains("test-keys") == true) {
            signals.add("build_tags_test_keys")
        }
        if (Build.TYPE == "userdebug" || Build.TYPE == "eng") {
            // The signal name includes the type, for example "build_type_eng".
            signals.add("build_type_${Build.TYPE}")
        }
        if (suBinaryPresent()) {
            signals.add("su_binary")
        }

        // An empty list classifies as Clean; any signal makes it RootedOrDebuggable.
        return DeviceSecurityPolicy.classify(signals)
    }

    /** True on emulator-shaped fingerprints or models. */
    fun isProbablyEmulator(): Boolean {
        val fp = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        return fp.contains("generic", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK", ignoreCase = true)
    }

    private fun suBinaryPresent(): Boolean {
        // Stops at the first path that exists; an exception while checking counts as absent.
        return SU_PATHS.any { path ->
            runCatching { File(path).exists() }.getOrDefault(false)
        }
    }

    private val SU_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/system/app/SuperSU",
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/data/local/su",
    )
}
