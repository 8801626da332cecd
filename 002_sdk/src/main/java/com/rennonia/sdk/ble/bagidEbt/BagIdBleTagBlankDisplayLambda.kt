package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

internal suspend fun BagIdBleTagBlankDisplayLambda(session: DeviceSession) {
    // Suspends on the session call; any exception it throws reaches the caller.
    session.clearBagIdScreen()
}
