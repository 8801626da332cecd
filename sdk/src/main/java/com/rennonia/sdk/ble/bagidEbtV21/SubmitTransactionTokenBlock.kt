package com.rennonia.sdk.ble.bagidEbtV21

import com.rennonia.sdk.ble.bagidEbtV21.communication.DeviceSession

/**
 * Writes a transaction token to the tag.
 */
internal suspend fun submitTransactionTokenBlock(
    session: DeviceSession,
    transactionToken: String,
) {
    // Forwards the token unchanged; no validation happens at this layer.
    session.submitTransactionToken(transactionToken)
}
