package com.rennonia.sdk.ble.bagidEbtV21.communication

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred

/**
 * Background observer that captures the reader's SEC NONCE notified
 * on the SEC NONCE characteristic during the establishment handshake.
 *
 * Side effects:
 *  - The nonce collector hands the captured nonce to `nonceNotify`.
 *  - `nonceNotify.completeExceptionally(err)` on observe subscribe failure,
 *    unless it has already completed.
 *
 * @param nonceNotify The [CompletableDeferred] to hand the captured nonce to.
 */
suspend fun nonceJob(
    protocol: BagIdBleProtocol,
    nonceNotify: CompletableDeferred<ByteArray>,
) {
    try {
        protocol.peripheral.observe(protocol.secNonce).collect(NonceCollector(nonceNotify))
    } catch (e: CancellationException) {
        // Rethrowing cancellation lets the enclosing scope stop this observer normally instead of
        // reporting it as a subscribe failure.
        throw e
    } catch (e: Throwable) {
        // The collector may already have completed the deferred with a nonce, and a later stream
        // error must not replace that result.
        if (!nonceNotify.isCompleted) {
            nonceNotify.completeExceptionally(
                protocol.secNotifySubscribeFailure("nonce", e),
            )
        }
    }
}
