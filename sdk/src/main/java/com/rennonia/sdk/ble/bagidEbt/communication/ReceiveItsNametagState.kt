/*
 * Suspends until the next state value arrives in the channel.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import kotlinx.coroutines.channels.Channel

internal suspend fun receiveItsNametagState(stateEvents: Channel<Int>): Int {
    return stateEvents.receive()
}
