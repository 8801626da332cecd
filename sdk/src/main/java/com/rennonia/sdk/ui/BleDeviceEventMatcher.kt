package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice

internal class BleDeviceEventMatcher(private val tag: DiscoveredEbtBleDevice) {
    /**
     * Only a found device whose id matches the tag's yields true. Scan errors never match.
     */
    suspend operator fun invoke(event: BagIdScanEvent): Boolean =
        event is BagIdScanEvent.DeviceFound &&
            deviceIdsMatch(event.device.deviceId, tag.deviceId)
}

/** Ids match when equal after trimming, ignoring case; a null id never matches. */
internal fun deviceIdsMatch(a: String?, b: String): Boolean =
    a != null && a.trim().equals(b.trim(), ignoreCase = true)
