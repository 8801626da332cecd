package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Reads the current battery level from the EBT v2.1 reader.
 *
 * @param session The established BLE [DeviceSession].
 * @return Battery level as reported by the device.
 */
internal suspend fun readBatteryLife(
    session: DeviceSession
): Int = session.getBatteryLife()
