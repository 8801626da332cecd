package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that retrieves the Hubble Device ID provisioned on the peer.
 *
 * The returned `suspend (DeviceSession) -> String` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * val hubbleId: Result<String> = cacheRepository.connectAndExecuteAction(connection, readHubbleIdAction())
 * ```
 *
 * @return [suspend (DeviceSession) -> String] Action that can be passed to
 *         [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish],
 *         when succeed it returns the Hubble Device ID as a hex string.
 *         Throws [IllegalStateException] if the device firmware does not support reading the Hubble ID.
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
val readHubbleIdAction: suspend (DeviceSession) -> String =
    { p ->
        val firmware = p.getFwVersion()
        if (!firmware.supportsHubbleIdRead()) {
            // The firmware version is read first, in the same session, so the check always comes
            // before the ID request. When it fails, getHubbleDeviceIdHex is never called and the
            // caller gets IllegalStateException, distinct from a BleFailure, with the reported
            // firmware in the message.
            throw IllegalStateException(
                "Hubble ID read requires firmware 3.1.15 or newer (device reports $firmware).",
            )
        }
        p.getHubbleDeviceIdHex()
    }
