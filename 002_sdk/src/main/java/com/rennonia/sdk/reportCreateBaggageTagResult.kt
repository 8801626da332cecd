package com.rennonia.sdk

import kotlinx.coroutines.flow.update

private suspend fun reportCreateBaggageTagResult(mapped: Result<*>) {
                // A success, or an exception without a message, sets errorMessage to null and
                // clears the earlier error.
                BagIdSdk._state.update {
                    it.copy(
                        errorMessage = mapped.exceptionOrNull()?.message,
                    )
                }
            }
