package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that reports whether the peer currently has a Hubble ID
 * assigned.
 *
 * @return [suspend (DeviceSession) -> Boolean] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *         Throws [IllegalStateException] if the device firmware does not support reading the Hubble status.
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to get the status.
 */
val isHubbleProvisionedAction: suspend (DeviceSession) -> Boolean =
    { p ->
        val firmware = p.getFwVersion()
        if (!firmware.supportsHubbleIdRead()) {
            // Unsupported firmware ends the action here with IllegalStateException, not
            // BleFailure, so callers can tell an unsupported device from a failed link. In that
            // case isHubbleProvisioned is never called.
            throw IllegalStateException(
                "Hubble status read requires firmware 3.1.15 or newer (device reports $firmware).",
            )
        }
        p.isHubbleProvisioned()
    }
