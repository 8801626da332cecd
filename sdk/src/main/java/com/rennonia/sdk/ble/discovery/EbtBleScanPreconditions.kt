/*
 * Returns null when Bluetooth can be used for a scan, otherwise a user-facing error message.
 * Platform setup runs first, then the function waits for the adapter to leave its on/off
 * transitions.
 */
package com.rennonia.sdk.ble.discovery

import com.juul.kable.Bluetooth
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

private const val BLE_READY_TIMEOUT_MS = 15_000L

internal suspend fun ebtBleScanPreconditionErrorOrNull(): String? {
    ensureEbtBlePlatformInitializedBeforeScan()
    return try {
        // If the adapter is still turning on or off after 15 s, the timeout gives a generic retry
        // message.
        withTimeout(BLE_READY_TIMEOUT_MS) {
            when (
                val availability =
                    Bluetooth.availability.first {
                        // Transient reasons keep the wait going; any other Unavailable reason ends
                        // it at once.
                        when (it) {
                            is Bluetooth.Availability.Available -> true
                            is Bluetooth.Availability.Unavailable ->
                                !isTransientBleUnavailableReason(it.reason)
                        }
                    }
            ) {
                is Bluetooth.Availability.Available -> null
                is Bluetooth.Availability.Unavailable -> bleUnavailableReasonMessage(availability.reason)
            }
        }
    } catch (_: TimeoutCancellationException) {
        "Bluetooth is not ready. Please try again."
    }
}
