package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.rennonia.sdk.ble.bagidEbtV21.crypto.EcdhEphemeralP256
import com.rennonia.sdk.ble.bagidEbtV21.crypto.SecConfidentialityV1Session
import com.rennonia.sdk.ble.bagidEbtV21.crypto.deriveSessionKeyEcDhV1

import io.github.aakira.napier.Napier

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Sends the certificate, obtains the nonce wire and sets up the optional confidentiality session. */
internal class EstablishmentHandshakeStep(
    private val certPayload: ByteArray,
    private val protocol: BagIdBleProtocol,
    private val nonceNotify: CompletableDeferred<ByteArray>,
    private val ephemeral: EcdhEphemeralP256
) {
    suspend operator fun invoke() {
        delay(50)
        Napier.i(
            "SEC AWAITING_CERT — writing chunked cert (${certPayload.size} B)",
            tag = "BLE_PROTOCOL_V21"
        )
        protocol.sendCertChunks(certPayload)
        Napier.i(
            if (secAuthStatusUsesGattRead()) {
                "SEC awaiting AWAITING_TOKEN + nonce (read auth status — avoid re-subscribe)"
            } else {
                "SEC awaiting nonce notify (iOS — skip stale auth_status GATT reads after cert)"
            },
            tag = "BLE_PROTOCOL_V21"
        )
        // Without GATT status reads, only the nonce notify gates progress and the token status is
        // not awaited.
        val nonceWire = if (!secAuthStatusUsesGattRead()) {
            nonceNotify.await()
        } else {
            NonceWireReader(protocol, nonceNotify).invoke()
        }
        // Throws if the wire is shorter than 32 bytes; NonceJobCollector only completes with
        // packets of 32 or more.
        val nonce32 = nonceWire.copyOfRange(0, 32)
        // Lowercase hex, two digits per byte: 32 bytes give 64 chars, e.g. 0x0A becomes "0a".
        protocol.nonceHexForBackend = nonce32.joinToString("") { b ->
            (b.toInt() and 0xff).toString(16).padStart(2, '0')
        }
        if (BleConstants.confidentialityV1FromNonceWire(nonceWire)) {
            // Bytes 32 to 95 hold the 64-byte tag public key; a shorter wire throws here.
            val tagPub64 = nonceWire.copyOfRange(32, 96)
            val shared = ephemeral.sharedSecret(tagPub64)
            val ks = deriveSessionKeyEcDhV1(shared, nonce32, BleConstants.SEC_INFO_UTF8_BYTES)
            // The session gets a copy so the local key can be zeroed next.
            protocol.confidentialitySession = SecConfidentialityV1Session(ks.copyOf())
            ks.fill(0)
            Napier.i(
                "SEC V1 K_session (${nonceWire.size} B nonce wire)",
                tag = "BLE_PROTOCOL_V21"
            )
        } else {
            Napier.i(
                "SEC link without confidentiality v1 (${nonceWire.size} B nonce wire)",
                tag = "BLE_PROTOCOL_V21"
            )
        }
    }
}
