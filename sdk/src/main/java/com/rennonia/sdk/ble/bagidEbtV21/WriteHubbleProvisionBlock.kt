package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Writes a Hubble provisioning blob to a BagID EBT BLE peripheral.
 *
 * @throws IllegalStateException if the connected device's firmware does not support
 *   Hubble ID read (firmware older than 3.1.15).
 */
internal suspend fun writeHubbleProvisionBlock(session: DeviceSession, blob: ByteArray) {
    // Firmware is checked before any write, so unsupported devices fail with IllegalStateException
    // and never receive the blob.
    val fw = session.getFwVersion()
    check(fw.supportsHubbleIdRead()) {
        "Hubble provision requires firmware 3.1.15 or newer " +
            "(device reports $fw)."
    }
    session.writeHubbleProvision(blob)
}
