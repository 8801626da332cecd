package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun clearTransactionTokenMessage(msg: String) {
            // Only errorMessage changes; other fields carry over through copy.
            BagIdSdk._state.update {
                it.copy(
                    errorMessage = msg,
                )
            }
        }
