package com.rennonia.sdk

import kotlinx.coroutines.flow.update

/**
 * A successful result, or an exception without a message, clears lastError to null.
 */
internal fun loadJourneyFailureMessage(mapped: Result<*>) {
    BagIdSdk._state.update { it.copy(lastError = mapped.exceptionOrNull()?.message) }
}
