/*
 * Holds one P-256 key pair, generated when the object is built. It exposes the public key as 64
 * bytes, X||Y. It also computes a shared secret against a peer key given in 64- or 65-byte form,
 * and passes that secret through normalizeEcdhSecret so callers get 32 bytes.
 */
package com.rennonia.sdk.ble.bagidEbtV21.crypto

import dev.whyoleg.cryptography.algorithms.EC
import dev.whyoleg.cryptography.algorithms.ECDH

class EcdhEphemeralP256 {
    private val alg = crypto.get(ECDH)
    private val keyPair = alg.keyPairGenerator(EC.Curve.P256).generateKeyBlocking()

    fun publicKeyXy64(): ByteArray {
        val pub = keyPair.publicKey
        val uncompressed =
            pub.encodeToByteArrayBlocking(EC.PublicKey.Format.RAW) // X9.62 uncompressed: 0x04 || X || Y
        // Fails fast if the provider's RAW encoding is not the 65-byte uncompressed form that the
        // slice below assumes.
        check(uncompressed.size == 65 && uncompressed[0] == 0x04.toByte()) {
            "unexpected P-256 RAW public encoding (len=${uncompressed.size})"
        }
        // Drop the 0x04 prefix, leaving X || Y.
        return uncompressed.copyOfRange(1, 65)
    }

    fun sharedSecret(peerPublicRaw: ByteArray): ByteArray {
        val peerUncompressed = inflatePeerEcPublicTo65(peerRaw = peerPublicRaw)
        val peerPk =
            alg.publicKeyDecoder(EC.Curve.P256).decodeFromByteArrayBlocking(EC.PublicKey.Format.RAW, peerUncompressed)
        val shared =
            keyPair.privateKey.sharedSecretGenerator()
                .generateSharedSecretToByteArrayBlocking(peerPk)
        return normalizeEcdhSecret(shared)
    }

    fun close() {
        // Nothing to release.
    }
}
