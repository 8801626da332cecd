package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlin.uuid.Uuid

/**
 * SecureEnclave EBT / SEC GATT service definitions.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
object EbtSecurityBleUuids {
    /**
     * The characteristics below share this base and number 01–07 after the service's 00 in the
     * first group.
     */
    val SERVICE: Uuid = Uuid.parse("a7e35e00-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** writable - client certificate chain (DER). */
    val CLIENT_CERT: Uuid = Uuid.parse("a7e35e01-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** readable - device-generated nonce used to build the backend challenge. */
    val NONCE: Uuid = Uuid.parse("a7e35e02-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** writable - authorization transaction token. */
    val TRANSACTION_TOKEN: Uuid = Uuid.parse("a7e35e03-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** approval status. */
    val AUTH_STATUS: Uuid = Uuid.parse("a7e35e04-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** writable - secure payload. */
    val SECURE_PAYLOAD: Uuid = Uuid.parse("a7e35e05-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** readable - secure-link hardware version. */
    val HW_VERSION: Uuid = Uuid.parse("a7e35e06-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** readable - secure-link firmware version. See [HW_VERSION]. */
    val FW_VERSION: Uuid = Uuid.parse("a7e35e07-1b4e-4a91-b5c0-7d3f8e2c6fa9")
}
