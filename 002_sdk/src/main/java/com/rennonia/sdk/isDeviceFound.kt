package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent

/**
 * Other scan event types never match. The ID check ignores case, so "ab12" matches "AB12".
 */
private fun isDeviceFound(
            event: BagIdScanEvent,
            deviceId: String,
        ): Boolean = event is BagIdScanEvent.DeviceFound &&
            event.device.deviceId.equals(deviceId, ignoreCase = true)
