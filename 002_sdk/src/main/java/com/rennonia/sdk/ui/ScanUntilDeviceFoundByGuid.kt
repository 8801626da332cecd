package com.rennonia.sdk.ui

import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.BagIdScanEvent
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import com.rennonia.sdk.ble.discovery.matchesAdvertisedFicr
import kotlinx.coroutines.flow.takeWhile
import kotlin.jvm.internal.Ref

/** Records every found device and keeps scanning until one advertises the given ficr. */
internal suspend fun scanUntilDeviceFoundByGuid(
    discovered: LinkedHashMap<String, DiscoveredEbtBleDevice>,
    ficr: String,
    ficrHit: Ref.ObjectRef<DiscoveredEbtBleDevice?>,
) {
    BagIdSdk.scanForEbtTags()
        .takeWhile { event ->
            if (event is BagIdScanEvent.DeviceFound) {
                val d = event.device
                // Keys are lowercased, so ids that differ only in case share one entry.
                discovered[d.deviceId.lowercase()] = d
                if (matchesAdvertisedFicr(d, ficr)) {
                    ficrHit.element = d
                    // Returning false ends collection and the scan; if nothing matches, ficrHit
                    // keeps whatever value it already had.
                    return@takeWhile false
                }
            }
            true
        }.collect { }
}
