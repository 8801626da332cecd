package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession
import com.rennonia.sdk.ble.bagidEbt.domain.BagIdDeviceType

internal suspend fun BagIdBleTagReadMetadataSerialLambda(
    newSession: DeviceSession,
    serialModel: BagIdDeviceType
): String {
    // serialModel is forwarded unchanged; this function does not validate it.
    return newSession.getSerialNumber(serialModel)
}
