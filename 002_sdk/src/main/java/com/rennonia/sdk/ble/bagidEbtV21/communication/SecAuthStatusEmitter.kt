package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the first byte of each auth status packet as an unsigned status value. */
internal class SecAuthStatusEmitter(
    private val events: Channel<Int>
) : FlowCollector<ByteArray> {
    override suspend fun emit(pkt: ByteArray) {
        // Empty packets are dropped; trySend never suspends, so a status is lost when the channel
        // is full.
        pkt.firstOrNull()?.toInt()?.and(0xff)?.let { events.trySend(it) }
    }
}
