package com.rennonia.sdk

import kotlinx.coroutines.flow.update

/**
 * Sets lastError to errText and leaves other fields of the state untouched.
 */
internal fun loadJourneyErrorMessage(errText: String) {
    BagIdSdk._state.update { it.copy(lastError = errText) }
}
