package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.CompletableDeferred

/** Waits for the notified nonce wire packet. */
internal class NonceBytesAwaiter(
    private val nonceNotify: CompletableDeferred<ByteArray>
) {
    /**
     * Every caller gets the same packet once the deferred completes.
     */
    suspend operator fun invoke(): ByteArray = nonceNotify.await()
}
