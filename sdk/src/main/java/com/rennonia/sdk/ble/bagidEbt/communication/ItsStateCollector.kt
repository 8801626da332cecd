/*
 * Turns each ITS state notification into an int and sends it into a shared channel for waiting
 * readers.
 */
package com.rennonia.sdk.ble.bagidEbt.communication

import io.github.aakira.napier.Napier

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class ItsStateCollector(
    private val stateEvents: Channel<Int>
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Only the first byte counts, read unsigned so 0xFF gives 255; an empty payload sends
        // nothing.
        value.firstOrNull()?.toInt()?.and(0xFF)?.let { state ->
            Napier.d(
                "ITS NAMETAG_STATE=$state",
                tag = "BLE_PROTOCOL"
            )
            stateEvents.send(state)
        }
    }
}
