/*
 * Wraps a PIN string with an AES-GCM key kept in the Android Keystore under the alias. wrap
 * produces a keystore-prefixed text of the form Base64 IV, dollar sign, Base64 ciphertext, and it
 * falls back to a plain-prefixed form when anything fails. unwrap picks its path by prefix. Both
 * wrap and unwrap go through loadOrCreateKey, so the first call creates the key and later calls
 * reuse it. After deleteKey a fresh key is generated, and values wrapped under the old key then
 * unwrap to null.
 */
package com.oblarex.kids.cmk.foundation

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Device-bound PIN wrapping using the Android Keystore (AES-GCM).
 *
 * Contract:
 * - Keystore unavailable or failing -> the value is stored with the
 *   plain prefix instead of being encrypted.
 * - Key lifecycle: lazy create, reuse, delete.
 */
class DeviceBinding(private val alias: String = "cmk_pin_wrap_v1") {

    /** True only when an Android Keystore key can actually be created/loaded. */
    fun isDeviceBound(): Boolean = runCatching { loadOrCreateKey() != null }.getOrDefault(false)

    /** Deletes the device-bound key if present. */
    fun deleteKey(): Boolean =
        runCatching {
            // The key store must be loaded before it is queried. An exception gives false, while a
            // missing alias still gives true.
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
            true
        }.getOrDefault(false)

    fun isKeystoreWrapped(value: String): Boolean = value.startsWith(KEYSTORE_PREFIX)

    fun wrap(plain: String): String =
        try {
            // Any exception from key creation, cipher setup or encryption also yields the plain
            // form, so wrap does not throw.
            val key = loadOrCreateKey() ?: return "$PLAIN_PREFIX$plain"
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, key)
            }
            // The cipher picks a random IV at init, and that IV must be stored beside the
            // ciphertext for decryption.
            val iv = cipher.iv
            // doFinal appends the GCM authentication tag to the ciphertext, and decryption checks
            // it.
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            "$KEYSTORE_PREFIX${Base64.encodeToString(iv, Base64.NO_WRAP)}$" +
                Base64.encodeToString(ct, Base64.NO_WRAP)
        } catch (e: Exception) {
            "$PLAIN_PREFIX$plain"
        }

    /**
     * Returns the plaintext PIN, or null when the stored value is not
     * unwrappable. Values without a known prefix are returned as-is.
     */
    fun unwrap(stored: String): String? {
        return when {
            // For example, plain-v1$1234 gives 1234.
            stored.startsWith(PLAIN_PREFIX) -> stored.removePrefix(PLAIN_PREFIX)
            !stored.startsWith(KEYSTORE_PREFIX) -> stored
            else -> try {
                // Base64 output never contains a dollar sign, so a well-formed value splits into
                // exactly two parts, the IV and the ciphertext.
                val payload = stored.removePrefix(KEYSTORE_PREFIX).split("$")
                if (payload.size != 2) return null
                val iv = Base64.decode(payload[0], Base64.NO_WRAP)
                val ct = Base64.decode(payload[1], Base64.NO_WRAP)
                // If no key exists this creates one, and decryption under that new key fails into
                // the catch.
                val key = loadOrCreateKey() ?: return null
                val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                    // The 128-bit tag length matches the keystore default used when encrypting. A
                    // tampered value or a different key makes doFinal throw, which returns null.
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                }
                String(cipher.doFinal(ct), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Returns the stored secret for the alias, or generates a 256-bit AES key limited to GCM
     * without padding. Exceptions propagate to callers, which each catch them.
     */
    private fun loadOrCreateKey(): SecretKey? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        /**
         * Each prefix ends with a dollar sign. In keystore values that sign is followed by the IV,
         * another dollar sign and the ciphertext.
         */
        const val KEYSTORE_PREFIX = "keystore-v1$"
        const val PLAIN_PREFIX = "plain-v1$"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
