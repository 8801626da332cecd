package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

/**
 * Returns the session's UUID string as is, with no formatting.
 */
internal suspend fun BagIdBleTagReadMetadataUuidLambda(newSession: DeviceSession): String {
    return newSession.getUuid()
}
