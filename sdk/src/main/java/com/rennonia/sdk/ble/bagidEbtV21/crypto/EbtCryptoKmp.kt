/*
 * Blocking crypto helpers built on the shared provider. HKDF-SHA256 turns an ECDH secret into a
 * 32-byte key, AES-GCM with a 16-byte tag encrypts and decrypts with that key, and the random
 * source supplies IVs. Two byte-shape helpers bring EC peer keys to the 65-byte uncompressed form
 * and cut shared secrets to 32 bytes before key derivation.
 */
@file:OptIn(DelicateCryptographyApi::class)

package com.rennonia.sdk.ble.bagidEbtV21.crypto

import dev.whyoleg.cryptography.BinarySize.Companion.bits
import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.DelicateCryptographyApi
import dev.whyoleg.cryptography.algorithms.AES
import dev.whyoleg.cryptography.algorithms.HKDF
import dev.whyoleg.cryptography.algorithms.SHA256
import dev.whyoleg.cryptography.random.CryptographyRandom

/**
 * KMP crypto primitives for BAG.ID EBT v2.1: HKDF-SHA256, AES-GCM-256, CSPRNG.
 * Backed by [CryptographyProvider.Default].
 */
internal val crypto: CryptographyProvider
    get() = CryptographyProvider.Default

fun deriveSessionKeyEcDhV1(
    sharedSecret: ByteArray,
    saltNonce32: ByteArray,
    infoUtf8Bytes: ByteArray,
): ByteArray {
    val hkdf = crypto.get(HKDF)
    val derivation =
        hkdf.secretDerivation(
            digest = SHA256,
            outputSize = 256.bits,
            salt = saltNonce32,
            info = infoUtf8Bytes,
        )
    // Derivation runs synchronously, and the output is always 32 bytes (256 bits) whatever the
    // length of the input secret.
    return derivation.deriveSecretToByteArrayBlocking(sharedSecret)
}

fun aesGcmEncrypt256(
    key32: ByteArray,
    iv12: ByteArray,
    aad: ByteArray,
    plaintext: ByteArray,
): ByteArray {
    val aes = crypto.get(AES.GCM)
    val symmetric =
        aes.keyDecoder()
            .decodeFromByteArrayBlocking(AES.Key.Format.RAW, key32)
    // The 128-bit tag is appended to the ciphertext, so a 10-byte plaintext returns 26 bytes.
    return symmetric.cipher(128.bits).encryptWithIvBlocking(iv12, plaintext, aad)
}

fun aesGcmDecrypt256(
    key32: ByteArray,
    iv12: ByteArray,
    aad: ByteArray,
    ciphertextPlusTag16: ByteArray,
): ByteArray {
    val aes = crypto.get(AES.GCM)
    val symmetric =
        aes.keyDecoder()
            .decodeFromByteArrayBlocking(AES.Key.Format.RAW, key32)
    // The tag length must match the encrypt side; a wrong key, IV or AAD, or altered input, makes
    // decryption throw instead of returning data.
    return symmetric.cipher(128.bits).decryptWithIvBlocking(iv12, ciphertextPlusTag16, aad)
}

fun secureRandomBytes(length: Int): ByteArray = CryptographyRandom.nextBytes(length)

/** A P-256 shared secret is 32 bytes; longer secrets (33–127 bytes) keep their trailing 32 bytes. */
fun normalizeEcdhSecret(secret: ByteArray): ByteArray =
    when {
        secret.size == 32 -> secret.copyOf()
        // For example, a 33-byte secret keeps indices 1 through 32; sizes below 32 or above 127
        // throw.
        secret.size in 33..127 -> secret.copyOfRange(secret.size - 32, secret.size)
        else -> throw IllegalArgumentException("Unexpected ECDH secret length=${secret.size}")
    }

/** Accept X||Y (64) or uncompressed 0x04|X|Y (65). */
fun inflatePeerEcPublicTo65(peerRaw: ByteArray): ByteArray =
    when (peerRaw.size) {
        // Raw X||Y gets the 0x04 marker prepended, so both accepted forms leave as 65 bytes.
        64 -> ByteArray(65).also { o ->
            o[0] = 4
            peerRaw.copyInto(o, 1)
        }
        65 -> {
            require(peerRaw[0].toInt() == 4) { "unexpected EC pubkey prefix" }
            peerRaw.copyOf()
        }
        else -> throw IllegalArgumentException("EC peer key must be 64 or 65 bytes")
    }
