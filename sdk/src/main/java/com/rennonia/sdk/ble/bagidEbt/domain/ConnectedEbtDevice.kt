/*
 * Holds one connected tag's identity and details; the nullable fields may stay unset.
 */
package com.rennonia.sdk.ble.bagidEbt.domain

import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.ble.domain.shortDisplayName

data class ConnectedEbtDevice(
    val uuid: String,
    val deviceId: String,
    val identity: EbtTagIdentity,
    val batteryLevel: Int?,
    val firmwareVersion: FirmwareVersion?,
    val serialNumber: String?,
    val hubbleDeviceId: String? = null,
    val rfidTid: String? = null,
    val advertisedUniqueId: String? = null
) {
    /**
     * Taken from identity alone, so updating battery, firmware or serial values leaves the label
     * unchanged.
     */
    fun displayLabel(): String = identity.shortDisplayName()
}
