package com.rennonia.sdk.ble.bagidEbt

import com.rennonia.sdk.ble.bagidEbt.communication.DeviceSession

internal suspend fun DeviceSession.sendNametagBlock(header: String, imageBytes: ByteArray) {
    sendNametag(header, imageBytes)
}
