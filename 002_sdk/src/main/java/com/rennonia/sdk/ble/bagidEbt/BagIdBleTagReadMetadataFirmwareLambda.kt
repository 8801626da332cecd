package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession
import com.rennonia.sdk.ble.bagidEbt.domain.FirmwareVersion

/**
 * Returns the structured version; the string reader turns it into text.
 */
internal suspend fun BagIdBleTagReadMetadataFirmwareLambda(newSession: DeviceSession): FirmwareVersion {
    return newSession.getFwVersion()
}
