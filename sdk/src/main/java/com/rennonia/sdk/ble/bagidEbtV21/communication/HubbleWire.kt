package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlin.io.encoding.Base64

/**
 * Wire formats of the Hubble (HBS) service: the provision blob written to
 * [HubbleBleUuids.PROVISION] and the status read from [HubbleBleUuids.STATUS].
 */
object HubbleWire {
    const val MASTER_KEY_BYTES = 32
    const val DEVICE_ID_BYTES = 16

    /** Master key (32) + UTC ms (8) + device id (16). */
    const val PROVISION_BLOB_BYTES = MASTER_KEY_BYTES + 8 + DEVICE_ID_BYTES

    /** The backend's base64 master key as raw bytes; throws unless it holds 32 bytes. */
    fun decodeMasterKeyBase64(masterKeyBase64: String): ByteArray {
        val key = Base64.decode(masterKeyBase64.trim())
        require(key.size == MASTER_KEY_BYTES) { "Hubble master key must be $MASTER_KEY_BYTES bytes, got ${key.size}." }
        return key
    }

    /** The backend's hex Hubble device id as raw bytes; throws unless it is 32 hex digits. */
    fun decodeHubbleDeviceIdHex(hubbleDeviceIdHex: String): ByteArray {
        val hex = hubbleDeviceIdHex.trim()
        require(hex.length == DEVICE_ID_BYTES * 2 && hex.all { it.digitToIntOrNull(16) != null }) {
            "Hubble device id must be ${DEVICE_ID_BYTES * 2} hex digits, got \"$hex\"."
        }
        return ByteArray(DEVICE_ID_BYTES) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    /**
     * The 56-byte provision blob: master key (32), UTC time in ms (8, little-endian like every
     * multi-byte GATT value), device id (16).
     */
    fun buildProvisionBlob(masterKey: ByteArray, utcMs: Long, hubbleDeviceId: ByteArray): ByteArray {
        val blob = ByteArray(PROVISION_BLOB_BYTES)
        masterKey.copyInto(blob, 0)
        for (i in 0 until 8) blob[MASTER_KEY_BYTES + i] = (utcMs ushr (8 * i)).toByte()
        hubbleDeviceId.copyInto(blob, MASTER_KEY_BYTES + 8)
        return blob
    }

    /** A status whose first byte is not 0 means provisioned; 0 or no bytes means not provisioned. */
    fun isProvisioned(status: ByteArray): Boolean = (status.firstOrNull()?.toInt() ?: 0) != 0
}
