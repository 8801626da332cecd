package com.rennonia.sdk.ble.bagidEbtV21.communication

/** Waits for [BleConstants.SecAuthStatus.AWAITING_TOKEN]. */
internal class TokenGateWaiter(
    private val protocol: BagIdBleProtocol
) {
    /**
     * The expected status is passed as a single raw byte.
     */
    suspend operator fun invoke() =
        protocol.waitSecAuthStatus(
            byteArrayOf(BleConstants.SecAuthStatus.AWAITING_TOKEN.raw)
        )
}
