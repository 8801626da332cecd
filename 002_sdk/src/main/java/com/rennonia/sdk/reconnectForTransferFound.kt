package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun reconnectForTransferFound(normalizedDeviceId: String): Boolean {
    // True at the first DeviceFound with matching deviceId, ignoring case; false if the scan ends
    // first.
    return BagIdSdk.bleSdk.scan(normalizedDeviceId).firstOrNull { event ->
        event is BagIdScanEvent.DeviceFound &&
            event.device.deviceId.equals(normalizedDeviceId, ignoreCase = true)
    } != null
}
