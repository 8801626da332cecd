package com.rennonia.sdk.ble.bagidEbtV21.communication

import com.juul.kable.Peripheral

import io.github.aakira.napier.Napier

import java.util.concurrent.CancellationException

/**
 * Best-effort refresher for the SEC auth window on `BAGID_SEC_STATUS`.
 *
 * Subscribes to the SEC status characteristic and ignores its notifications. Subscription
 * failures are logged at warning level and swallowed, so the caller proceeds regardless.
 *
 * Side effects: subscribes to `BAGID_SEC_STATUS`. No writes.
 */
internal suspend fun secAuthWindowJob(
    peripheral: Peripheral,
    protocol: BagIdBleProtocol,
) {
    try {
        peripheral.observe(protocol.secStatus).collect(SecStatusCollector)
    } catch (e: CancellationException) {
        // Cancellation is how refreshSecAuthWindow ends this subscription on purpose, so it
        // propagates instead of being logged as a failure.
        throw e
    } catch (t: Throwable) {
        Napier.w("SEC auth window refresh subscribe failed: ${t.message}", tag = "BLE_PROTOCOL_V21")
    }
}
