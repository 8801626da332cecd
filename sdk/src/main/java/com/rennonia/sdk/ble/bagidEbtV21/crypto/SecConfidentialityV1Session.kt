/*
 * Encrypts and decrypts characteristic payloads with one 32-byte AES-GCM key, binding each payload
 * to its characteristic and direction through a 4-byte AAD. The wire format is a 12-byte IV
 * followed by the ciphertext and its 16-byte tag. After close the key is all zeros, so the session
 * must not be reused.
 */
package com.rennonia.sdk.ble.bagidEbtV21.crypto

/**
 * sec-confidentiality-v1 AES-GCM wrap/unwrap. [close] zeroes the session key.
 */
class SecConfidentialityV1Session(
    private val aesKey256: ByteArray,
) {
    init {
        require(aesKey256.size == 32)
    }

    /** Wrap client→device payload for [charId16]: random 12-byte IV followed by the GCM output. */
    fun wrap(
        charId16: Int,
        plaintext: ByteArray,
    ): ByteArray {
        val iv = secureRandomBytes(12)
        val aad = secV1AadClientToDevice(charId16)
        val ct = aesGcmEncrypt256(aesKey256, iv, aad, plaintext)
        return ByteArray(iv.size + ct.size).also { out ->
            iv.copyInto(out, 0)
            ct.copyInto(out, iv.size)
        }
    }

    fun unwrap(
        charId16: Int,
        ciphertext: ByteArray,
    ): ByteArray {
        // 28 bytes is the minimum: a 12-byte IV plus a 16-byte tag with an empty plaintext.
        require(ciphertext.size >= 12 + 16) { "wrapped payload too short" }
        val iv = ciphertext.copyOfRange(0, 12)
        val ctBody = ciphertext.copyOfRange(12, ciphertext.size)
        val aad = secV1AadDeviceToClient(charId16)
        return aesGcmDecrypt256(aesKey256, iv, aad, ctBody)
    }

    fun close() {
        aesKey256.fill(0)
    }
}
