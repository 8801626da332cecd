package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun updateMessage5(msg: String) {
                // Only errorMessage is replaced; copy keeps every other state field.
                BagIdSdk._state.update { it.copy(errorMessage = msg) }
            }
