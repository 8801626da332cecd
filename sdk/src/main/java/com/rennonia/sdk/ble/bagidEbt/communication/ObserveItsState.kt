/*
 * Feeds ITS state notifications from the peripheral into the channel until cancelled.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import com.juul.kable.Characteristic

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

internal suspend fun BagIdBleProtocol.observeItsNametagState(
    itsState: Characteristic,
    stateEvents: Channel<Int>
) {
    try {
        // Suspends while observing; other exceptions from the flow still reach the caller.
        peripheral.observe(itsState).collect(ItsStateCollector(stateEvents))
    } catch (_: CancellationException) {
        // Cancellation simply ends the observation.
    }
}
