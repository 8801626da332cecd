package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion
import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Reads the firmware version from the EBT v2.1 device.
 *
 * Delegates to [DeviceSession.getFwVersion].
 *
 * @param session The [DeviceSession] to use.
 * @return [FirmwareVersion] reported by the device.
 */
internal suspend fun readFirmwareVersion(session: DeviceSession): FirmwareVersion =
    session.getFwVersion()
