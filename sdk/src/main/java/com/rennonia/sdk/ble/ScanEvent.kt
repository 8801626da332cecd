package com.rennonia.sdk.ble

/**
 * Events emitted by a scan: [DeviceFound] for a discovered device and
 * [ScanError] for scan failures.
 */
sealed interface ScanEvent {
    /**
     * Implementers become ScanEvent subtypes, so they must stay in this module and package.
     */
    interface DeviceFound : ScanEvent {
        val deviceId: String
        val signalStrength: Int
    }

    interface ScanError : ScanEvent {
        val message: String
    }
}
