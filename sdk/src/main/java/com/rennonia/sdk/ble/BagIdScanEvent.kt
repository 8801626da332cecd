package com.rennonia.sdk.ble

import com.rennonia.sdk.ble.bagidEbt.domain.DiscoveredEbtBleDevice

/**
 * BagID scan events. [DeviceFound] carries the parsed
 * [DiscoveredEbtBleDevice] on top of the base [ScanEvent.DeviceFound].
 */
sealed class BagIdScanEvent : ScanEvent {
    /**
     * Getters read through to device on every access, so they never disagree with it; data-class
     * equality compares device alone.
     */
    data class DeviceFound(val device: DiscoveredEbtBleDevice) : BagIdScanEvent(), ScanEvent.DeviceFound {
        override val deviceId: String get() = device.deviceId
        override val signalStrength: Int get() = device.signalStrength
    }
    data class ScanError(override val message: String) : BagIdScanEvent(), ScanEvent.ScanError
}
