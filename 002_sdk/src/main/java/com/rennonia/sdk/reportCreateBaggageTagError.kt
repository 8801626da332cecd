package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun reportCreateBaggageTagError(errText: String) {
            // Replaces any earlier error text; the rest of the state is kept.
            BagIdSdk._state.update { it.copy(errorMessage = errText) }
        }
