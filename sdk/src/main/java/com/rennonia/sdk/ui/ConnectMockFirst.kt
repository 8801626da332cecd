/*
 * Reports the Connecting step, then hands the given device to onLastTag without opening any BLE
 * connection.
 */
package com.rennonia.sdk.ui

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice

internal suspend fun connectMockFirst(callbacks: ManagedBleScanPassCallbacks, first: DiscoveredEbtBleDevice) {
    callbacks.onStep(FlowStep.Connecting)
    callbacks.onLastTag(first)
}
