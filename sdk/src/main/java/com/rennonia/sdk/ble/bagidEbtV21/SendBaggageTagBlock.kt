package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Sends a baggage tag payload to the tag.
 */
internal suspend fun sendBaggageTagBlock(session: DeviceSession, payload: String) {
    // Payload is passed through unchanged; this function performs no validation.
    session.sendBaggageTag(payload)
}
