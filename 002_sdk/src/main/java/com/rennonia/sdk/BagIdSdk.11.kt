package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier

object BagIdSdk {
    private suspend fun confirmHubbleProvisionOnBackend(
        repos: NetworkRepositories,
        uniqueDeviceId: String,
    ): Result<Unit> =
        when (val confirmed = repos.deviceRepository.confirmHubbleProvision(uniqueDeviceId)) {
            is ApiResult.Success -> Result.success(Unit)
            is ApiResult.Error -> {
                // The error message is published before the failure is returned, and the cause is
                // kept on the exception.
                val msg = formatUserMessage(confirmed)
                publishLastError(msg)
                Result.failure(Exception(msg, confirmed.cause))
            }
        }

    /**
     * Keeps a pre-captured [ConnectedEbtDevice.hubbleDeviceId] for the attachment.
     * If it is missing or blank, the attachment is sent without a hubbleDeviceId.
     */
    private suspend fun enrichConnectedWithHubbleId(connected: ConnectedEbtDevice): ConnectedEbtDevice {
        // The value is trimmed only for this check; a non-blank id is passed on untrimmed, and
        // whitespace-only counts as missing.
        val preCaptured = connected.hubbleDeviceId?.trim()?.takeIf { it.isNotEmpty() }
        if (preCaptured != null) {
            Napier.d("attach: including hubbleDeviceId (${preCaptured.length} chars, pre-captured)", tag = "BagIdSdk")
            return connected
        }
        Napier.d("attach: omitting hubbleDeviceId on device-attachments (attach-only gate)", tag = "BagIdSdk")
        // A blank id is replaced by null so the attachment leaves the field out rather than
        // sending an empty value.
        return connected.copy(hubbleDeviceId = null)
    }

    private suspend fun tryCaptureHubbleIdForAttach(
        connected: ConnectedEbtDevice,
        logContext: String,
    ): ConnectedEbtDevice {
        if (!connected.hubbleDeviceId.isNullOrBlank()) return connected
        // When the read fails or yields blank text, the device is returned unchanged, so a blank
        // id may remain.
        val id = readHubbleIdForAttach(logContext) ?: return connected
        Napier.d("$logContext: captured hubbleDeviceId for attach (${id.length} chars)", tag = "BagIdSdk")
        return connected.copy(hubbleDeviceId = id)
    }

    private suspend fun readHubbleIdForAttach(logContext: String): String? {
        val bleState = bleSdk.state.value
        val identity = bleState.connectedDevice?.identity
        // With no connected device, or any identity other than BLE v2.1, the read is never
        // attempted and null is returned.
        if (identity !is EbtTagIdentity.BagIdBleV21) {
            Napier.d("$logContext: skip Hubble read (requires BLE v2.1)", tag = "BagIdSdk")
            return null
        }
        return bleSdk.readHubbleId()
            .onFailure { e ->
                Napier.w("$logContext: Hubble ID read failed (attach will omit hubbleDeviceId): ${e.message}", tag = "BagIdSdk")
            }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /** Reads the RFID TID over BLE when [ConnectedEbtDevice.rfidTid] is missing or blank. */
    private suspend fun tryCaptureRfidTidForAttach(
        connected: ConnectedEbtDevice,
        logContext: String,
    ): ConnectedEbtDevice {
        if (!connected.rfidTid.isNullOrBlank()) return connected
        val tid =
            bleSdk.readRfidTid()
                .onFailure { e ->
                    Napier.w("$logContext: RFID TID read failed (attach will omit rfidTid): ${e.message}", tag = "BagIdSdk")
                }
                .getOrNull()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        if (tid != null) {
            Napier.d("$logContext: captured rfidTid for attach (${tid.length} chars)", tag = "BagIdSdk")
            return connected.copy(rfidTid = tid)
        }
        // A failed or blank read leaves any existing blank rfidTid in place.
        return connected
    }

}
