package org.draroren.loginsync

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM envelopes: a 12-byte nonce followed by the ciphertext and its 128-bit tag. */
object SyncCrypto {
    private val random = SecureRandom()

    /** A new 32-byte key. */
    fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    fun encrypt(
        key: ByteArray,
        associatedData: ByteArray,
        plaintext: ByteArray,
    ): ByteArray {
        // A fresh random nonce for every envelope. GCM must not reuse a nonce under the same key.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, associatedData, nonce).doFinal(plaintext)
    }

    /** The plaintext, or null when the envelope does not open under this key and associated data. */
    fun decrypt(
        key: ByteArray,
        associatedData: ByteArray,
        envelope: ByteArray,
    ): ByteArray? {
        // Anything shorter than nonce plus tag cannot be an envelope, so 27 bytes gives null.
        if (envelope.size < 12 + 16) return null
        // A wrong key, wrong associated data or an altered byte fails the tag check and yields
        // null.
        return runCatching {
            cipher(Cipher.DECRYPT_MODE, key, associatedData, envelope.copyOfRange(0, 12))
                .doFinal(envelope, 12, envelope.size - 12)
        }.getOrNull()
    }

    private fun cipher(
        mode: Int,
        key: ByteArray,
        associatedData: ByteArray,
        nonce: ByteArray,
    ): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // 128 is the tag length in bits.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(associatedData)
        }
}
