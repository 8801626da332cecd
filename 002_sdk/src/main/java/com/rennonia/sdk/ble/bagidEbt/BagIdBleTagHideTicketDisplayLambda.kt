package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

/**
 * Suspends on the session call; any exception it throws reaches the caller.
 */
internal suspend fun BagIdBleTagHideTicketDisplayLambda(session: DeviceSession) {
    session.hideTicketDisplay()
}
