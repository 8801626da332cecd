package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Waits for AWAITING_TOKEN, then returns the notified nonce wire bytes. */
internal class NonceWireReader(
    private val protocol: BagIdBleProtocol,
    private val nonceNotify: CompletableDeferred<ByteArray>
) {
    suspend operator fun invoke(): ByteArray = coroutineScope {
        // Both waits run concurrently; the nonce is returned only after the token gate also
        // completes.
        val tokenGate = async { TokenGateWaiter(protocol).invoke() }
        val nonceBytes = async { NonceBytesAwaiter(nonceNotify).invoke() }
        // If either wait fails, coroutineScope cancels the other and rethrows.
        tokenGate.await()
        nonceBytes.await()
    }
}
