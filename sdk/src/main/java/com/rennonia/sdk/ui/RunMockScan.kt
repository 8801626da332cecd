/*
 * Feeds every mock device to onDeviceFound in list order; an empty list reports nothing.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice

internal suspend fun runMockScan(
    mocks: List<DiscoveredEbtBleDevice>,
    callbacks: ManagedBleScanPassCallbacks,
) {
    mocks.forEach { callbacks.onDeviceFound(it) }
}
