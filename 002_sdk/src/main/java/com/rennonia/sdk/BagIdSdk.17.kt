package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.EbtAuthorizeNonce
import com.rennonia.sdk.ble.bagidEbt.domain.ConnectedEbtDevice
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.mappers.toDeviceModel
import com.rennonia.sdk.model.DeviceBaggageModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.DeviceInfo
import com.rennonia.sdk.models.HubbleSetupRequiredException
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories

import io.github.aakira.napier.Napier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single entry point for the SDK: init/configure, connect inventory, API auth, and [transferTag].
 */
object BagIdSdk {

    /**
     * True when any message in the error's cause chain points to a dropped BLE link,
     * or the error means no device is connected.
     */
    private fun isBleDisconnectError(error: Throwable): Boolean {
        // Messages from every cause are joined, so a "disconnected" error wrapped in another
        // exception still matches. Causes with null messages are skipped.
        val text = generateSequence(error) { it.cause }
            .mapNotNull { it.message }
            .joinToString(" ")
        return text.contains("disconnect", ignoreCase = true) ||
            text.contains("not connected", ignoreCase = true) ||
            isNoDeviceConnectedError(error)
    }

    private enum class TransferPath {
        /** BAGID: connect → baggage attach. */
        BAGID_DEFAULT,
        /** Other vendor — same default post-transfer attach as BAGID. */
        OTHER_VENDOR,
    }

    private suspend fun runPostTransferPath(
        path: TransferPath,
        request: TransferTagRequest,
        repos: NetworkRepositories,
        connected: ConnectedEbtDevice,
        devInfo: DeviceInfo,
    ): Result<TransferResult> = when (path) {
        // Both paths currently run the same attach step.
        TransferPath.BAGID_DEFAULT, TransferPath.OTHER_VENDOR ->
            runDefaultPostTransferAttach(request, repos, connected, devInfo)
    }

    private suspend fun runDefaultPostTransferAttach(
        request: TransferTagRequest,
        repos: NetworkRepositories,
        connected: ConnectedEbtDevice,
        devInfo: DeviceInfo,
    ): Result<TransferResult> {
        // The same enriched device is used for both the attach and the status sync.
        val attachDevice = enrichConnectedWithHubbleId(connected)
        when (
            val attach = repos.deviceRepository.attachBaggage(
                DeviceBaggageModel(device = attachDevice.toDeviceModel(), baggageId = request.baggageId)
            )
        ) {
            is ApiResult.Error -> {
                val msg = attach.formatUserMessage()
                // The failure callback always runs on the main dispatcher, even though the attach
                // ran on the caller's context.
                withContext(Dispatchers.Main) {
                    notifyAttachFailure(msg)
                }
                // The status sync is scheduled on both branches, so the tag shows as TAG whether
                // or not the attach worked.
                scheduleDeviceStatusSync(
                    attachDevice,
                    request.uniqueDeviceId,
                    DeviceModel.DisplayStatus.TAG
                )
                // The transfer itself has already succeeded, so a failed attach still returns
                // success, with shouldManuallyAssign set so the caller can offer manual baggage
                // assignment.
                return Result.success(
                    TransferResult(
                        isSuccessful = true,
                        isBaggageAttached = false,
                        shouldManuallyAssign = true,
                        deviceInfo = devInfo,
                    )
                )
            }
            is ApiResult.Success -> Unit
        }

        scheduleDeviceStatusSync(
            attachDevice,
            request.uniqueDeviceId,
            DeviceModel.DisplayStatus.TAG
        )

        return Result.success(
            TransferResult(
                isSuccessful = true,
                isBaggageAttached = true,
                shouldManuallyAssign = false,
                deviceInfo = devInfo,
            )
        )
    }

    private suspend fun failAuthorizeNonceOrNull(nonce: String): BagIdSdkException? {
        // A valid nonce yields null. An invalid one is logged, reported to the callback and
        // returned, not thrown.
        val message = EbtAuthorizeNonce.validationMessageOrNull(nonce) ?: return null
        Napier.w("authorize: invalid device nonce for backend: $message", tag = "BagIdSdk")
        withContext(Dispatchers.Main) {
            notifyAuthorizeFailure(message)
        }
        return BagIdSdkException(message, null)
    }

    private suspend fun ensureHubbleProvisionedForTransfer(connected: ConnectedEbtDevice): Result<Unit> {
        if (!connectedSupportsHubbleSetup(connected)) return Result.success(Unit)
        val pre = bleSdk.isHubbleProvisioned()
        pre.exceptionOrNull()?.let { e ->
            // If status read fails, do not hard-block transfer on diagnostics noise.
            Napier.w(
                "transferTag: HBS status read failed (${e.message}); continuing transfer",
                tag = "BagIdSdk",
            )
            // A failed status read counts as provisioned. Only a definite "not provisioned" answer
            // blocks the transfer.
            return Result.success(Unit)
        }
        // A tag that reports not provisioned fails with HubbleSetupRequiredException and stops the
        // transfer.
        return if (pre.getOrThrow()) Result.success(Unit) else Result.failure(HubbleSetupRequiredException())
    }

    /** BLE v2.1 tag whose firmware supports reading the Hubble id. */
    private fun connectedSupportsHubbleSetup(connected: ConnectedEbtDevice): Boolean {
        if (connected.identity !is EbtTagIdentity.BagIdBleV21) return false
        // If the firmware version is unknown, the tag is treated as not supporting Hubble setup.
        val fw = connected.firmwareVersion ?: return false
        return fw.supportsHubbleIdRead()
    }

    /**
     * For a BLE v2.0 tag with airline sharing consent, allocates a Hubble id on the backend and
     * returns the device carrying it; otherwise, or when allocation fails, returns [connected] unchanged.
     */
    private suspend fun maybeBackendRegisterHubbleForBleV20Transfer(
        connected: ConnectedEbtDevice,
        airlineSharingConsent: Boolean,
        uniqueDeviceId: String,
        repos: NetworkRepositories,
    ): ConnectedEbtDevice {
        // Only BLE v2.0 tags are handled here. v2.1 tags go through
        // ensureHubbleProvisionedForTransfer instead.
        if (connected.identity !is EbtTagIdentity.BagId) return connected
        if (!airlineSharingConsent) {
            Napier.d(
                "transferTag: BLE v2.0 without sharing consent — skip backend Hubble register",
                tag = "BagIdSdk",
            )
            return connected
        }

        Napier.d(
            "transferTag: BLE v2.0 sharing consent — backend Hubble allocate (no tag provision)",
            tag = "BagIdSdk",
        )
        return when (val allocated = repos.deviceRepository.allocateHubbleProvision(uniqueDeviceId)) {
            is ApiResult.Success -> {
                // The id is normalised before it is stored, so " AB12cd " becomes "ab12cd".
                val id = allocated.data.hubbleDeviceId.trim().lowercase()
                Napier.d(
                    "transferTag: backend Hubble register ok (hubbleDeviceId ${id.length} hex chars)",
                    tag = "BagIdSdk",
                )
                connected.copy(hubbleDeviceId = id)
            }
            is ApiResult.Error -> {
                // 409: already provisioned; continue with the device as it is.
                if (allocated.httpCode == 409) {
                    Napier.d(
                        "transferTag: Hubble already provisioned on tag (409) — continue without attach hubbleDeviceId",
                        tag = "BagIdSdk",
                    )
                } else {
                    Napier.w(
                        "transferTag: backend Hubble allocate failed (${allocated.formatUserMessage()}) — continuing transfer",
                        tag = "BagIdSdk",
                    )
                }
                // Any error, including 409, leaves the device without a Hubble id and never fails
                // the transfer.
                connected
            }
        }
    }

}
