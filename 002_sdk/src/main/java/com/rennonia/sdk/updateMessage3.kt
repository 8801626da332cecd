package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun updateMessage3(msg: String) {
                // update retries the lambda if another writer changes state concurrently.
                BagIdSdk._state.update { it.copy(errorMessage = msg) }
            }
