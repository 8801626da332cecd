package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.Characteristic

import kotlinx.coroutines.channels.Channel

internal suspend fun BagIdBleProtocol.sendNametagState(
    itsState: Characteristic,
    stateEvents: Channel<Int>,
    stateReadFallback: Boolean
): Int {
    // Accepts only state 1 within 15000 ms; read after a notify timeout is off, read fallback is
    // up to the caller.
    return awaitItsNametagState(
        peripheral = peripheral,
        itsState = itsState,
        stateEvents = stateEvents,
        expectedStates = intArrayOf(1),
        stateTimeoutMs = 15000L,
        stateName = "ready for header",
        allowReadAfterNotifyTimeout = false,
        stateReadFallback = stateReadFallback
    )
}
