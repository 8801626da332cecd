package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlin.uuid.Uuid

/**
 * Hubble (HBS) GATT service definitions. Same pattern as [EbtSecurityBleUuids]: bytes 2-3 of the
 * first group are the 16-bit id (`0x6E01` is PROVISION, the id its wrapped writes carry).
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
object HubbleBleUuids {
    val SERVICE: Uuid = Uuid.parse("a7e36e00-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** writable - 56-byte provision blob (wrapped when confidentiality v1 is active). */
    val PROVISION: Uuid = Uuid.parse("a7e36e01-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** readable - 16-byte Hubble device id. */
    val HUBBLE_ID: Uuid = Uuid.parse("a7e36e02-1b4e-4a91-b5c0-7d3f8e2c6fa9")

    /** readable - provision status, see [HubbleWire.isProvisioned]. */
    val STATUS: Uuid = Uuid.parse("a7e36e03-1b4e-4a91-b5c0-7d3f8e2c6fa9")
}
