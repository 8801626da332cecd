package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType
import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Reads the serial number from the EBT v2.1 device.
 *
 * @param session The [DeviceSession] to use.
 * @param deviceType The device type passed on to [DeviceSession.getSerialNumber].
 * @return The serial number reported by the device.
 */
internal suspend fun readSerialNumber(
    session: DeviceSession,
    deviceType: BagIdDeviceType
): String = session.getSerialNumber(deviceType)
