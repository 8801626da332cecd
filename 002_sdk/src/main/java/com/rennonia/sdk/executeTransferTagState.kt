package com.rennonia.sdk

import kotlinx.coroutines.flow.update

internal fun executeTransferTagState(msg: String) {
    // Only lastError changes; update retries atomically if state changed concurrently.
    BagIdSdk._state.update { it.copy(lastError = msg) }
}
