package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector

/** Completes the nonce deferred with the first packet of at least 32 bytes. */
internal class NonceJobCollector(
    private val nonceNotify: CompletableDeferred<ByteArray>
) : FlowCollector<ByteArray> {
    override suspend fun emit(pkt: ByteArray) {
        // Shorter packets are ignored; later packets never replace the first accepted one.
        if (pkt.size >= 32 && !nonceNotify.isCompleted) nonceNotify.complete(pkt)
    }
}
