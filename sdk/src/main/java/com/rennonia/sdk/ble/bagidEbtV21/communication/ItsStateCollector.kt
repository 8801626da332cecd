package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Characteristic

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that decodes BLE notifications on the ITS-state
 * characteristic and forwards each state code down [stateEvents].
 *
 * Empty notifications are ignored; otherwise the first byte, read as
 * unsigned, is the state code.
 */
private class ItsStateCollector(
    private val stateEvents: Channel<Int>,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Masking with 0xFF turns a signed byte such as -1 into 255, so state codes lie in 0..255.
        value.firstOrNull()
            ?.let { byte -> byte.toInt() and 0xFF }
            ?.let { state ->
                Napier.d("ITS NAMETAG_STATE=$state", tag = "BLE_PROTOCOL_V21")
                // send can suspend until a receiver takes the state, which pauses notification
                // collection.
                stateEvents.send(state)
            }
    }
}

/**
 * Background observer that streams ITS `NAMETAG_STATE` notifications into
 * [stateEvents]. On subscribe failure the error is logged and
 * [stateEvents] is closed with it.
 *
 * @param stateEvents Where to emit state codes.
 */
internal suspend fun BagIdBleProtocol.observeItsNametagState(
    itsState: Characteristic,
    stateEvents: Channel<Int>,
) {
    try {
        peripheral.observe(itsState).collect(ItsStateCollector(stateEvents))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Napier.e("ITS NAMETAG_STATE subscribe failed: ${e.message}", tag = "BLE_PROTOCOL_V21")
        // Closing with the cause makes a receiver fail with this error once buffered states are
        // taken, instead of waiting for a state that never arrives.
        stateEvents.close(e)
    }
}
