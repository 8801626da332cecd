package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that sends a nametag icon with image and a header text.
 *
 * The returned `suspend (DeviceSession) -> Unit` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * cacheRepository.connectAndExecuteAction(connection, sendNametagAction(header, imageBytes))
 * ```
 *
 * @param header The text that will be shown in the header.
 * @param imageBytes The image information to be rendered on the device.
 * @return [suspend (DeviceSession) -> Unit] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
fun sendNametagAction(
    header: String, imageBytes: ByteArray
): suspend (DeviceSession) -> Unit =
    { p -> p.sendNametag(header, imageBytes) }
