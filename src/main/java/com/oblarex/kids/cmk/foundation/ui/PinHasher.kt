/*
 * Hashes parent-gate PINs and checks them later. hash writes the scheme, the iteration count, the
 * salt and the derived key joined by dollar signs. verify splits that text, derives again with the
 * stored count and salt, and compares the bytes. The salt given to PBKDF2 is the UTF-8 bytes of
 * the hex text, not the decoded bytes, so hash and verify must receive the same hex string.
 */
package com.oblarex.kids.cmk.foundation.ui

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 家长门 PIN 哈希：随机盐 + PBKDF2WithHmacSHA256 派生。
 *
 * 存储格式："pbkdf2-sha256$<iterations>$<saltHex>$<hashHex>"。
 * 旧版 PIN（十六进制 SHA-256）通过 verifyLegacySha256 校验。
 */
object PinHasher {
    const val SCHEME: String = "pbkdf2-sha256"
    const val ITERATIONS: Int = 210_000
    private const val KEY_LENGTH_BITS: Int = 256
    private const val SALT_BYTES: Int = 16
    private val random = SecureRandom()

    fun newSalt(): String {
        // Sixteen random bytes become a 32-character lowercase hex salt.
        val bytes = ByteArray(SALT_BYTES)
        random.nextBytes(bytes)
        return bytes.toHex()
    }

    fun isVersioned(storedHash: String): Boolean {
        // Lets callers tell a stored hash in this format from a legacy SHA-256 value.
        return storedHash.startsWith("$SCHEME${'$'}")
    }

    fun hash(pin: String, saltHex: String): String {
        val derived = derive(pin, saltHex, ITERATIONS)
        return "$SCHEME${'$'}$ITERATIONS${'$'}$saltHex${'$'}${derived.toHex()}"
    }

    fun verify(pin: String, storedHash: String): Boolean {
        val parts = storedHash.split("$")
        if (parts.size != 4 || parts[0] != SCHEME) {
            return false
        }
        // The count comes from the stored text, so hashes made with a different count still
        // verify.
        val iterations = parts[1].toIntOrNull() ?: return false
        if (iterations < 1) return false
        val saltHex = parts[2]
        // Hex that is malformed or of odd length yields null here, and verify then returns false.
        val expected = hexToBytes(parts[3]) ?: return false
        val actual = derive(pin, saltHex, iterations)
        return MessageDigest.isEqual(actual, expected)
    }

    /**
     * 旧版兼容：sha256(salt + pin) 的十六进制，恒定时间比较。
     */
    fun verifyLegacySha256(pin: String, salt: String, expectedHashHex: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt.toByteArray(Charsets.UTF_8))
        digest.update(pin.toByteArray(Charsets.UTF_8))
        val actual = digest.digest()
        val expected = hexToBytes(expectedHashHex) ?: return false
        return MessageDigest.isEqual(actual, expected)
    }

    private fun derive(pin: String, saltHex: String, iterations: Int): ByteArray {
        val saltBytes = saltHex.toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(pin.toCharArray(), saltBytes, iterations, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return factory.generateSecret(spec).encoded
    }

    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun hexToBytes(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val high = Character.digit(hex[i * 2], 16)
            val low = Character.digit(hex[i * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            bytes[i] = ((high shl 4) or low).toByte()
        }
        return bytes
    }
}
