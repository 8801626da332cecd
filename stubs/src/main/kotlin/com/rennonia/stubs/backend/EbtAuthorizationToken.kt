// Part of the stand-in for the bag-tag REST backend: the EBT authorization (transaction) token
// that the backend issues for a tag's nonce and a tag checks. The backend sends it as standard
// Base64 (with padding) of these bytes:
//   [0]        version, 0x01
//   [1..33)    the tag's 32-byte nonce
//   [33..41)   expiry, epoch seconds, unsigned 64-bit big-endian
//   [41]       n = length of the device id
//   [42..42+n) the device id (uniqueDeviceId / guid) as sent, UTF-8
//   [42+n..)   ECDSA P-256 / SHA-256 signature (DER) over all bytes before it, made with the key of
//              the CA whose certificate ends every device client certificate chain.
package com.rennonia.stubs.backend

import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature

object EbtAuthorizationToken {
    const val VERSION: Byte = 1
    private const val NONCE_BYTES = 32

    fun issue(deviceId: String, nonce: ByteArray, expiresAtEpochSeconds: Long, signingKey: PrivateKey): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        val id = deviceId.toByteArray()
        require(id.size <= 255) { "device id too long" }
        val signed = ByteBuffer.allocate(1 + NONCE_BYTES + 8 + 1 + id.size)
            .put(VERSION).put(nonce).putLong(expiresAtEpochSeconds).put(id.size.toByte()).put(id).array()
        return signed + Signature.getInstance("SHA256withECDSA").apply { initSign(signingKey); update(signed) }.sign()
    }

    /**
     * True when [token] is a version-1 token for [deviceId] (case-insensitive) and [nonce], unexpired at
     * [nowEpochSeconds], and signed by [trustedKey].
     */
    fun verify(token: ByteArray, deviceId: String, nonce: ByteArray, trustedKey: PublicKey, nowEpochSeconds: Long): Boolean = runCatching {
        val buf = ByteBuffer.wrap(token)
        if (buf.get() != VERSION) return false
        val tokenNonce = ByteArray(NONCE_BYTES).also { buf.get(it) }
        val expiresAt = buf.getLong()
        val id = ByteArray(buf.get().toInt() and 0xFF).also { buf.get(it) }
        val signedLength = buf.position()
        val signature = ByteArray(buf.remaining()).also { buf.get(it) }
        tokenNonce.contentEquals(nonce) && expiresAt > nowEpochSeconds &&
            id.decodeToString().equals(deviceId, ignoreCase = true) &&
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(trustedKey)
                update(token, 0, signedLength)
            }.verify(signature)
    }.getOrDefault(false)
}
