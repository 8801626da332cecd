package com.rennonia.sdk

import com.rennonia.sdk.models.BagIdState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sends each new state to every host listener, in list order.
 */
private object HostListenerNotifier : FlowCollector<BagIdState> {
    override suspend fun emit(snap: BagIdState) {
        // Reads hostListeners on each emit, so listeners added later get the next state.
        BagIdSdk.hostListeners.value.forEach { it.onBagIdStateChanged(snap) }
    }
}
