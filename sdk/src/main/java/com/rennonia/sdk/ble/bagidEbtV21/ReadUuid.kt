package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Reads the device UUID from the EBT v2.1 device.
 *
 * @param session The [DeviceSession] to use.
 * @return The UUID reported by the device.
 */
internal suspend fun readUuid(
    session: DeviceSession
): String = session.getUuid()
