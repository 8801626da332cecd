package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.Characteristic

import kotlinx.coroutines.channels.Channel

internal suspend fun BagIdBleProtocol.awaitItsNametagReadyHeader(
    itsState: Characteristic,
    stateEvents: Channel<Int>,
    stateReadFallback: Boolean
): Int {
    // Accepts only state 1 within 15000 ms; read fallback is up to the caller.
    return awaitItsNametagState(
        peripheral = peripheral,
        itsState = itsState,
        stateEvents = stateEvents,
        targets = intArrayOf(1),
        timeoutMs = 15000L,
        phase = "ready for header",
        useGattReadFallback = stateReadFallback
    )
}
