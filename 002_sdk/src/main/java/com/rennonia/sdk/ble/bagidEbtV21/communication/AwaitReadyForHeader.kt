package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Characteristic

import kotlinx.coroutines.channels.Channel

/**
 * Block until the ITS reports state 1 ("ready for header"), waiting up to 15 s.
 */
internal suspend fun awaitReadyForHeader(
    protocol: BagIdBleProtocol,
    itsState: Characteristic,
    stateEvents: Channel<Int>,
    stateReadFallback: Boolean,
): Int = protocol.awaitItsNametagState(
    protocol.peripheral,
    itsState,
    stateEvents,
    intArrayOf(1),
    15000L,
    "ready for header",
    false,
    stateReadFallback,
)
