package com.rennonia.sdk.ui

import android.bluetooth.BluetoothAdapter
import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice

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
