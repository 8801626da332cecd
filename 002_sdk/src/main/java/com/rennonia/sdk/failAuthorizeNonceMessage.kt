package com.rennonia.sdk

import kotlinx.coroutines.flow.update

/**
 * Overwrites any earlier lastError; copy keeps every other state field.
 */
internal fun failAuthorizeNonceMessage(message: String) {
    BagIdSdk._state.update { it.copy(lastError = message) }
}
