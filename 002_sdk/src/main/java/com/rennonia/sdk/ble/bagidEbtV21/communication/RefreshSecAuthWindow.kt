package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Peripheral

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Refresh the SEC auth window.
 *
 * This helper issues a bounded [launch]-then-cancel subscription by delegating to
 * [secAuthWindowJob]: the subscription is kept for 100 ms and then cancelled. If the
 * subscribe fails, the failure is only logged.
 */
internal suspend fun CoroutineScope.refreshSecAuthWindow(
    peripheral: Peripheral,
    protocol: BagIdBleProtocol,
) {
    val refreshJob = launch { secAuthWindowJob(peripheral, protocol) }
    // The launched child runs concurrently, so this delay is what keeps the subscription alive for
    // 100 ms.
    delay(100L)
    // cancel does not wait for the child to finish unsubscribing.
    refreshJob.cancel()
}
