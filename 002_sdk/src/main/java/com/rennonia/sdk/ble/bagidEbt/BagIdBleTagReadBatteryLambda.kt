package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

/**
 * Passes the session's battery value through unchanged; no range check here.
 */
internal suspend fun BagIdBleTagReadBatteryLambda(session: DeviceSession): Int {
    return session.getBatteryLife()
}
