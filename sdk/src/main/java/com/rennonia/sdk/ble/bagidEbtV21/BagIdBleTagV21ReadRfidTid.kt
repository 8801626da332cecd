package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that retrieves the device RFID TID.
 *
 * The returned `suspend (DeviceSession) -> String` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * val tid: Result<String> = cacheRepository.connectAndExecuteAction(connection, readRfidTidAction())
 * ```
 *
 * @return [suspend (DeviceSession) -> String] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *         When succeed it returns the RFID TID as a hex string.
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
val readRfidTidAction: suspend (DeviceSession) -> String =
    { p -> p.getRfidTidHex() }
