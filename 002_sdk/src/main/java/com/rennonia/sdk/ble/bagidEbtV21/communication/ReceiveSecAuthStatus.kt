package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.channels.Channel

/**
 * Receives the next SEC_AUTH status value from [events].
 * Throws if the channel is closed.
 */
internal suspend fun receiveSecAuthStatus(events: Channel<Int>): Int {
    // Suspends with no timeout of its own until a value arrives.
    return events.receive()
}
