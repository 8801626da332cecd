package com.rennonia.sdk

import com.rennonia.sdk.mappers.toEbtDisplayTicket
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.DeviceInfo
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BagIdSdk {

    @Volatile
    private var config: BagIdConfig? = null

    private enum class TransferPath {
        BAGID_DEFAULT,
        OTHER_VENDOR
    }

    // Carries out a tag transfer over BLE: pre-transfer checks, device provisioning,
    // the ticket write with one reconnect-and-retry, and the post-transfer step.
    private suspend fun executeTransferTag(
        request: TransferTagRequest,
        repos: NetworkRepositories,
        uniqueId: String,
        custodyProofCollector: CustodyProofCollector?,
    ): Result<TransferResult> {
        connectBleIfNeeded(request.deviceId).onFailure { return Result.failure(it) }
        val connected = bleSdk.state.value.connectedDevice
            ?: return Result.failure(IllegalStateException("No BLE device connected."))

        // The path is picked once from the device connected at the start and used for both the
        // pre-transfer and post-transfer steps.
        val transferPath = transferPathForIdentity(connected.identity)
        val ticket =
            run {
                val journey = request.journey
                if (journey != null) {
                    // A journey whose ID differs from request.journeyId is rejected before any
                    // ticket is built from it.
                    if (journey.journeyId != request.journeyId) {
                        return Result.failure(
                            IllegalArgumentException(
                                "journey.journeyId (${journey.journeyId}) must match request.journeyId (${request.journeyId}).",
                            ),
                        )
                    }
                }
                // An explicit displayTicket wins. Otherwise the first baggage entry in the journey
                // matching baggageId is turned into a ticket.
                val value =
                    request.displayTicket
                        ?: journey?.let { j ->
                            j.baggage.firstOrNull { entry ->
                                entry.baggageId == request.baggageId
                            }?.let { bag -> j.toEbtDisplayTicket(bag) }
                        }
                        ?: return Result.failure(
                            IllegalArgumentException(
                                "Provide displayTicket or journey that includes baggageId ${request.baggageId} " +
                                    "for BLE transfer before backend attachment.",
                            ),
                        )
                value
            }
        runPreTransferPath(
            transferPath = transferPath,
            request = request,
            uniqueId = uniqueId,
            repos = repos,
            custodyProofCollector = custodyProofCollector ?: config?.custodyProofCollector,
        ).onFailure { return Result.failure(it) }

        // Read the device again instead of reusing connected, so the later steps see the state
        // left after the pre-transfer path.
        val connectedAfterPreTransfer =
            bleSdk.state.value.connectedDevice
                ?: return Result.failure(IllegalStateException("No BLE device connected after transfer pre-checks."))
        ensureHubbleProvisionedForTransfer(connectedAfterPreTransfer).onFailure { return Result.failure(it) }
        var connectedAfterPreTransferReady =
            maybeBackendRegisterHubbleForBleV20Transfer(
                device = connectedAfterPreTransfer,
                airlineSharingConsent = request.airlineSharingConsent,
                uniqueId = uniqueId,
                repos = repos,
            ).let { reg ->
                if (reg.hubbleDeviceId.isNullOrBlank()) {
                    // A blank hubbleDeviceId becomes null, so later checks only need to test for
                    // null.
                    reg.copy(hubbleDeviceId = null)
                } else {
                    reg
                }
            }
        connectedAfterPreTransferReady =
            tryCaptureRfidTidForAttach(connectedAfterPreTransferReady, "transferTag")
        var bleWrite = bleSdk.writeTicket(ticket, "production-journey")
        // Only a "no device connected" failure gets one reconnect and a second write. Any other
        // failure, or a failed retry, goes straight to the error result.
        if (bleWrite.isFailure && isNoDeviceConnectedError(bleWrite.exceptionOrNull())) {
            Napier.w("transferTag: write hit disconnected session, retrying after reconnect", tag = "BagIdSdk")
            reconnectForTransfer(request.deviceId).onFailure {
                return bleReconnectFailure(it, "BLE reconnect failed before write retry")
            }
            // Keep the IDs gathered before the reconnect, because the device read back from state
            // after reconnecting may not carry them.
            val h = connectedAfterPreTransferReady.hubbleDeviceId
            val t = connectedAfterPreTransferReady.rfidTid
            connectedAfterPreTransferReady =
                bleSdk.state.value.connectedDevice
                    ?: return Result.failure(IllegalStateException("No BLE device connected after write reconnect."))
            // Only non-blank values are copied back, so a blank ID never overwrites what the fresh
            // device state holds.
            if (!h.isNullOrBlank()) connectedAfterPreTransferReady = connectedAfterPreTransferReady.copy(hubbleDeviceId = h)
            if (!t.isNullOrBlank()) connectedAfterPreTransferReady = connectedAfterPreTransferReady.copy(rfidTid = t)
            bleWrite = bleSdk.writeTicket(ticket, "production-journey")
        }
        // On success the post-transfer result is returned, so only a failed write reaches the
        // lines below.
        bleWrite.onSuccess {
            return runPostTransferPath(
                transferPath = transferPath,
                request = request,
                repos = repos,
                connectedDevice = connectedAfterPreTransferReady,
                deviceInfo =
                    DeviceInfo(
                        deviceId = connectedAfterPreTransferReady.deviceId,
                        serialNumber = connectedAfterPreTransferReady.serialNumber,
                        batteryLevel = connectedAfterPreTransferReady.batteryLevel,
                        firmwareVersion = connectedAfterPreTransferReady.firmwareVersion?.toString(),
                        rfidTid = connectedAfterPreTransferReady.rfidTid,
                    ),
            )
        }
        val error = bleWrite.exceptionOrNull()
        // The original error is kept as the cause, and the fallback text is used when it has no
        // message.
        val message = error?.message ?: "BLE write failed"
        withContext(Dispatchers.Main) {
        }
        return Result.failure(Exception(message, error))
    }
}
