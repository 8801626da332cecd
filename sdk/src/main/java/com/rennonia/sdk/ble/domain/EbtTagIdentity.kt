package com.rennonia.sdk.ble.domain

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType

/**
 * Resolved product identity for an EBT tag connection.
 *
 * Use [BagId] / [BagIdBleV21] for BagID-class tags; [OtherVendor] for non-BagID devices that still
 * speak EBT over BLE.
 */
sealed class EbtTagIdentity {
    /** BagID EBT tag. */
    data class BagId(val model: BagIdDeviceType) : EbtTagIdentity()

    /** BagID tag on BLE 2.1. */
    data class BagIdBleV21(val model: BagIdDeviceType) : EbtTagIdentity()

    /** Non-BagID tag using the same EBT wire protocol. */
    data class OtherVendor(val modelHint: String?) : EbtTagIdentity()
}
