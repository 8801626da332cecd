package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

internal suspend fun DeviceSession.restoreTicketDisplayBlock() {
    restoreTicketDisplay()
}
