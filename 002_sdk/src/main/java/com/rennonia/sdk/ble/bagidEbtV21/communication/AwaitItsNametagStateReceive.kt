package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.channels.Channel

/** Waits for the next ITS nametag state event and returns it. */
internal class AwaitItsNametagStateReceive(
    private val stateEvents: Channel<Int>
) {
    /**
     * Suspends until a value arrives; throws if the channel is closed.
     */
    suspend operator fun invoke(): Int = stateEvents.receive()
}
