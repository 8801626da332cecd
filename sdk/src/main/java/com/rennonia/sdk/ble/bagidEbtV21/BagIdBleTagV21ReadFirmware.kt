package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that gets the device firmware version.
 *
 * The returned `suspend (DeviceSession) -> String` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * val firmware: Result<String> = cacheRepository.connectAndExecuteAction(connection, readFirmwareAction())
 * ```
 *
 * @return [suspend (DeviceSession) -> String] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish], when succeed it returns the device firmware.
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
val readFirmwareAction: suspend (DeviceSession) -> String =
    { p -> p.getFwVersion().toString() }
