package com.rennonia.sdk.ui

import android.bluetooth.BluetoothAdapter
import com.rennonia.sdk.BagIdSdk
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull

/**
 * Clears the banner when the connected id matches the tag; otherwise shows a disconnect banner and reconnects to the same tag.
 */
internal suspend fun onCustodyReconnectStatus(
    connectedId: String?,
    tag: DiscoveredEbtBleDevice,
    onBannerChange: (String?) -> Unit,
    bluetoothAdapter: () -> BluetoothAdapter?,
) {
    // A matching id means this tag is still connected, so the banner clears without reconnecting.
    if (deviceIdsMatch(connectedId, tag.deviceId)) {
        onBannerChange(null)
        return
    }
    onBannerChange(
        "Bluetooth tag disconnected. Turn on Bluetooth and hold the tag near this phone. " +
            "Reconnecting automatically to the same tag.",
    )
    // The banner stays up until this reconnect callback clears it.
    runCustodyPhaseBleReconnect(tag, bluetoothAdapter) {
        onBannerChange(null)
    }
}

/**
 * Waits for Bluetooth to be on, scans until the same tag advertises again and reconnects to it;
 * [onReconnected] runs once the connect succeeds.
 */
internal suspend fun runCustodyPhaseBleReconnect(
    tag: DiscoveredEbtBleDevice,
    bluetoothAdapter: () -> BluetoothAdapter?,
    onReconnected: () -> Unit,
) {
    while (bluetoothAdapter()?.isEnabled == false) delay(500L)
    val matcher = BleDeviceEventMatcher(tag)
    BagIdSdk.scanForEbtTags(tag.deviceId).firstOrNull { matcher(it) } ?: return
    if (BagIdSdk.connectEbt(tag.deviceId).isSuccess) onReconnected()
}
