package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun updateMessage8(msg: String) {
            // A later call overwrites this message; messages do not accumulate.
            BagIdSdk._state.update { it.copy(errorMessage = msg) }
        }
