package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.BagIdScanEvent
import kotlinx.coroutines.flow.firstOrNull

/** Scans for the given device id and reports whether a matching device was found. */
internal suspend fun ensureDeviceInScanCache(deviceId: String): Boolean {
    // firstOrNull stops the scan at the first case-insensitive id match; a scan that ends without
    // one returns false.
    val found = BagIdSdk.scanForEbtTags(deviceId).firstOrNull { event ->
        event is BagIdScanEvent.DeviceFound && event.device.deviceId.equals(deviceId, ignoreCase = true)
    } != null
    return found
}
