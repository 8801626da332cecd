package com.rennonia.sdk

import com.rennonia.sdk.ble.BagIdScanEvent
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

object BagIdSdk {

    // ────────────────────────── BLE Connect helpers ──────────────────────────

    private suspend fun <T> bleConnectFailure(e: Throwable, fallback: String = "BLE connect failed"): Result<T> {
        publishLastError(e.message)
        // The fallback text is used only when the error has no message. The original error stays
        // as the cause.
        return Result.failure(Exception(e.message ?: fallback, e))
    }

    private suspend fun <T> bleReconnectFailure(e: Throwable, fallback: String = "BLE reconnect failed"): Result<T> {
        publishLastError(e.message)
        return Result.failure(Exception(e.message ?: fallback, e))
    }

    private suspend fun connectBleIfNeeded(deviceId: String): Result<Unit> {
        val already = getBleSdk().state.value.connectedDevice?.deviceId == deviceId
        if (already) return Result.success(Unit)
        return getBleSdk().connect(deviceId).fold(
            onSuccess = {
                waitForMergedEbtConnection(deviceId)
                scheduleConnectedStatusSync()
                Result.success(Unit)
            },
            onFailure = { e ->
                bleConnectFailure<Unit>(e)
            }
        )
    }

    // On a scan cache miss, scans briefly for the device before retrying the connect once.
    private suspend fun reconnectForTransfer(deviceId: String): Result<Unit> {
        val id = deviceId.trim()
        val bleSdk = getBleSdk()
        val direct = bleSdk.connect(id)
        if (direct.isSuccess) return direct
        val err = direct.exceptionOrNull()
        // Only scan cache misses get the scan-and-retry path. Other errors are returned unchanged.
        if (err == null || !isScanCacheMiss(err)) return direct

        Napier.w("transferTag reconnect cache miss for $id; scanning briefly before retry", tag = "BagIdSdk")
        // Both a timeout (null) and false fail here. The first connect error is kept as the cause.
        val found = withTimeoutOrNull(12_000L) { reconnectForTransferFound(id) }
        if (found != true) {
            return Result.failure(
                IllegalStateException(
                    "Device \"$id\" not found during reconnect scan (12000ms).",
                    err
                )
            )
        }
        // The single retry's result is returned as is.
        return getBleSdk().connect(id)
    }

    private suspend fun waitForMergedEbtConnection(deviceId: String, timeoutMs: Long = 5_000L): Boolean {
        val normalized = deviceId.trim()
        // Polls every 100 ms, at least once. For example, 5000 ms gives 50 polls, and line 70
        // rechecks once after the last delay.
        val attempts = (timeoutMs / 100L).toInt().coerceAtLeast(1)
        for (i in 0 until attempts) {
            val connected = getBleSdk().state.value.connectedDevice
            // Ids match after trimming and ignoring case. Line 24 requires an exact match.
            if (connected?.deviceId?.trim().equals(normalized, ignoreCase = true)) {
                return true
            }
            delay(100L)
        }
        return getBleSdk().state.value.connectedDevice?.deviceId?.trim()
            .equals(normalized, ignoreCase = true)
    }

    private fun noBleAfterAuthorizeFailure(): IllegalStateException {
        // A blank lastError adds no suffix.
        val bleError = getBleSdk().state.value.lastError?.trim()?.takeIf { it.isNotEmpty() }
        val suffix = bleError?.let { " ($it)" }.orEmpty()
        return IllegalStateException("No BLE device connected after authorize.$suffix")
    }

    private fun isScanCacheMiss(error: Throwable): Boolean =
        error.message?.contains("not in scan cache", ignoreCase = true) == true

    private suspend fun connectEbtAfterScanFallback(deviceId: String): Result<Unit> {
        // A timeout (null) or any event other than DeviceFound fails with a message that contains
        // "not in scan cache", so isScanCacheMiss also matches this failure.
        val found = withTimeoutOrNull(12_000L) { connectEbtAfterScanFallbackFound(deviceId) } as? BagIdScanEvent.DeviceFound
            ?: return Result.failure(
                IllegalStateException("Device \"$deviceId\" not in scan cache. Run scan first.")
            )
        notifyDiscoveredModel(found.device)
        return getBleSdk().connect(found.device.deviceId)
    }

    private fun isNoDeviceConnectedError(error: Throwable?): Boolean =
        error?.message?.contains("No device connected", ignoreCase = true) == true

}
