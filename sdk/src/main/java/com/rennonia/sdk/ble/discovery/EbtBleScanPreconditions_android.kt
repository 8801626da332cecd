/*
 * Android side of the scan preconditions: prepares the SDK platform, picks low-latency scan
 * settings, and sorts Kable unavailability reasons into transient cases and user-facing messages.
 */
package com.rennonia.sdk.ble.discovery

import android.bluetooth.le.ScanSettings
import com.rennonia.sdk.ensureSdkPlatformReadyBeforeSession
import com.juul.kable.Reason
import com.juul.kable.ScannerBuilder

/**
 * The precondition check calls this before it reads Bluetooth availability.
 */
internal fun ensureEbtBlePlatformInitializedBeforeScan() {
    ensureSdkPlatformReadyBeforeSession()
}

/** Android scan settings for EBT discovery: scan in the foreground at full duty cycle. */
internal fun ScannerBuilder.configureBagIdPlatformScan() {
    scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
}

internal fun isTransientBleUnavailableReason(reason: Reason?): Boolean =
    when (reason) {
        // Only these two reasons are transient, so the precondition check keeps waiting on them.
        // Any other reason, including null, is treated as final.
        Reason.TurningOff, Reason.TurningOn -> true
        else -> false
    }

/**
 * A null or unlisted reason falls through to the generic message.
 */
internal fun bleUnavailableReasonMessage(reason: Reason?): String =
    when (reason) {
        Reason.TurningOff -> "Bluetooth is turning off. Please try again."
        Reason.TurningOn -> "Bluetooth is turning on. Please try again."
        Reason.Off -> "Bluetooth is turned off. Turn on Bluetooth and try again."
        Reason.AdapterNotAvailable -> "This device does not support Bluetooth."
        Reason.LocationServicesDisabled ->
            "Location services must be enabled for Bluetooth scanning."
        else -> "Bluetooth is not available. Please try again."
    }
