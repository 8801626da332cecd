package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

internal suspend fun BagIdBleTagReadFirmwareLambda(session: DeviceSession): String {
    // The text comes from FirmwareVersion.toString, so that type sets the format.
    return session.getFwVersion().toString()
}
