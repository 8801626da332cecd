package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun updateMessage7(msg: String) {
                // Concurrent writers are merged by update's retry loop, not lost.
                BagIdSdk._state.update { it.copy(errorMessage = msg) }
            }
