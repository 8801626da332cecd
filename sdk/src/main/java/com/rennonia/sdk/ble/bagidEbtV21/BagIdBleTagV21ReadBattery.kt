package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Creates an action that gets the device battery life.
 *
 * The returned `suspend (DeviceSession) -> Int` can be passed to
 * [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish].
 *
 * **Example:**
 *
 * ```
 * val batteryLife: Result<Int> = cacheRepository.connectAndExecuteAction(connection, readBatteryAction())
 * ```
 *
 * @return [suspend (DeviceSession) -> Int] Action that can be passed to [com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession.executeWithCloseOnFinish], when succeed it returns the device battery life.
 *         Throw [BleFailure][com.rennonia.sdk.ble.bagidEbt.domain.BleFailure] if it failed to perform the action.
 */
val readBatteryAction: suspend (DeviceSession) -> Int =
    { p -> p.getBatteryLife() }
