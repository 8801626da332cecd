package com.rennonia.sdk.ble.bagidEbtV21.communication

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that swallows notifications on the SEC status
 * characteristic without processing them.
 *
 * The observer only needs to keep the subscription alive while the auth
 * window is refreshed; the notification contents are ignored.
 */
internal object SecStatusCollector : FlowCollector<ByteArray> {
    /**
     * Returning without work keeps the observe flow collecting, which holds the notification
     * subscription open.
     */
    override suspend fun emit(value: ByteArray) {
        // Intentionally empty. Subscription liveness is the side effect.
    }
}
