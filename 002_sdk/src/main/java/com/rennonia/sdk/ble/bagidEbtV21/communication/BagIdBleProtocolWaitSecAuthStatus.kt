package com.rennonia.sdk.ble.bagidEbtV21.communication

import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Reads SEC auth_status (GATT read or notification events) until it reaches one of [targetSet].
 * Throws when the tag reports REJECTED.
 */
internal suspend fun BagIdBleProtocol.waitSecAuthStatus(
    useGattRead: Boolean,
    events: Channel<Int>?,
    targetSet: Set<Int>
): Int {
    // Exits only by returning a status from targetSet or by throwing on REJECTED.
    while (true) {
        val s = if (useGattRead) {
            peripheral.read(secStatus).firstOrNull()?.toInt()?.and(0xFF)
        } else if (events != null) {
            // The 40 ms timeout turns a quiet channel into null, so the loop checks again instead
            // of blocking in receive.
            withTimeoutOrNull(40L) {
                events.receive()
            }
        } else {
            null
        }
        if (s == null) continue
        // REJECTED is checked before targetSet, so it throws even if the caller lists it as a
        // target.
        if (s == BleConstants.SecAuthStatus.REJECTED.raw.toInt()) {
            error(
                "BagID SEC rejected (auth_status=REJECTED). " +
                "Check cert chain, intermediate token signing key, uniqueDeviceId vs tag GUID, and backend authorize."
            )
        }
        if (s in targetSet) return s
        Napier.d(
            "SEC auth_status=$s (${authStatusName(s)}), waiting…",
            tag = "BLE_PROTOCOL_V21"
        )
        // Only GATT reads are paced here; in channel mode the wait happens inside receive.
        if (useGattRead) delay(40L)
    }
}
