package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent
import kotlinx.coroutines.flow.firstOrNull

/**
 * Stops collecting at the first match, and returns null if the scan ends without one.
 */
private suspend fun findEbtDevice(deviceId: String): BagIdScanEvent? =
            BagIdSdk.scanForEbtTags(deviceId).firstOrNull { isDeviceFound(it, deviceId) }
