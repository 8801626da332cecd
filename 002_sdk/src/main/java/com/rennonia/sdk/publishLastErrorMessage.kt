package com.rennonia.sdk

import kotlinx.coroutines.flow.update

internal fun publishLastErrorMessage(message: String) {
    // Replaces lastError atomically; concurrent updates to other fields are not lost.
    BagIdSdk._state.update { it.copy(lastError = message) }
}
