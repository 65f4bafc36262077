package com.oblarex.kids.cmk.foundation

/**
 * Posture device-binding PIN Parent Gate dalam tiga tingkat.
 */
enum class GuardianDeviceBindingPosture {
    /** Belum ada PIN dikonfigurasi. */
    NoPinConfigured,

    /** Hash PIN tersimpan terbungkus Android Keystore. */
    KeystoreBound,

    /** Hash PIN tersimpan tanpa pembungkus Keystore. */
    PlainDegraded
}
