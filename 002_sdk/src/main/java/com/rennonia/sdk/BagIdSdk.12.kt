package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.domain.EbtBleDeviceState
import com.rennonia.sdk.ble.domain.EbtTagIdentity
import com.rennonia.sdk.host.BagIdHostListener
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.EbtType
import com.rennonia.sdk.models.SendNametagResult
import com.rennonia.sdk.models.SendNametagTagRequest
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object BagIdSdk {
    @Volatile
    private var config: BagIdConfig? = null

    private var networkRepositories: NetworkRepositories? = null

    private val hostListeners = MutableStateFlow<Set<BagIdHostListener>>(emptySet())

    private enum class TransferPath {
        BAGID_DEFAULT,

        OTHER_VENDOR,
    }

    /** Sends a nametag image to the connected BagId tag over BLE (ITS write). */
    suspend fun sendNametagTag(
        request: SendNametagTagRequest,
        custodyProofCollector: CustodyProofCollector? = null,
    ): Result<SendNametagResult> {
        ensureConfigured()

        val repos =
            networkRepositories
                ?: return Result.failure(
                    IllegalStateException("Call initialize() successfully before sendNametagTag()."),
                )

        // The trimmed ID is used for logging and custody checks, so a whitespace-only ID is
        // rejected as blank.
        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("SendNametagTagRequest.uniqueDeviceId must not be blank."))
        }

        // An image of the wrong size fails before any BLE connection is attempted.
        if (request.imageBytes.size != 48000) {
            return Result.failure(
                IllegalArgumentException(
                    "Nametag image must be exactly 48000 bytes (got ${request.imageBytes.size}).",
                ),
            )
        }

        Napier.d("sendNametagTag BLE=${request.deviceId} apiId=$uniqueId", tag = "BagIdSdk")

        connectBleIfNeeded(request.deviceId).exceptionOrNull()?.let { return Result.failure(it) }

        // The state is cast to EbtBleDeviceState, so any other state type throws
        // ClassCastException here instead of returning a failure.
        val connected = (bleSdk.state.value as EbtBleDeviceState).connectedDevice
            ?: return Result.failure(IllegalStateException("No BLE device connected."))

        Napier.d(
            "sendNametagTag: connected identity=${connected.identity} uuid=${connected.uuid}",
            tag = "BagIdSdk",
        )

        // Nametag is only supported on BagId tags; other vendors are rejected.
        when (connected.identity) {
            is EbtTagIdentity.OtherVendor ->
                return Result.failure(
                    IllegalStateException("Nametag is not supported for this EBT vendor."),
                )

            is EbtTagIdentity.BagIdBleV21,
            is EbtTagIdentity.BagId,
            -> {
                // Proceed with nametag send.
            }
        }

        // A collector passed to this call takes precedence over the configured one; if neither is
        // set, null goes to the custody checks.
        val resolvedCollector = custodyProofCollector ?: config?.custodyProofCollector

        runEbtLockCustodyChecks(
            uniqueId = uniqueId,
            repos = repos,
            custodyProofCollector = resolvedCollector,
        ).exceptionOrNull()?.let { return Result.failure(it) }

        // The connection is checked again after the custody checks and before any BLE operation,
        // so a link dropped during those checks fails here.
        ensureConnectedForBleOps(request.deviceId, "sendNametagTag").exceptionOrNull()?.let { return Result.failure(it) }

        when (connected.identity) {
            // Only v2.1 tags need BLE SEC + transaction token; v2.0 tags skip it.
            is EbtTagIdentity.BagIdBleV21 -> {
                runEbtAuthorizeAndDeliverToken(uniqueId, repos, "sendNametagTag", request.deviceId)
                    .exceptionOrNull()?.let { return Result.failure(it) }
                // Authorization and token delivery run over BLE, so the link is verified again
                // before the ITS write.
                ensureBleConnectedAfterAuthorize(request.deviceId, "sendNametagTag")
                    .exceptionOrNull()?.let { return Result.failure(it) }
            }
            is EbtTagIdentity.BagId -> {
                Napier.d("sendNametagTag: v2.0 tag — skipping BLE SEC / transaction token", tag = "BagIdSdk")
            }
            is EbtTagIdentity.OtherVendor -> error("unreachable")
        }

        // Only the first 32 characters of the header are logged; the full header is sent.
        Napier.d(
            "sendNametagTag: starting ITS write (${request.imageBytes.size} bytes, header=${request.header.take(32)})",
            tag = "BagIdSdk",
        )
        val sent = ebtBleExtras(EbtType.BagId).sendNametag(request.header, request.imageBytes)
        if (sent.isSuccess) {
            Napier.d("sendNametagTag: ITS write completed successfully", tag = "BagIdSdk")
            return Result.success(SendNametagResult(success = true))
        }
        val msg = sent.exceptionOrNull()?.message ?: "BLE nametag transfer failed"
        Napier.w("sendNametagTag: ITS write failed: $msg", tag = "BagIdSdk")
        // Host listeners are always invoked on the Main dispatcher.
        withContext(Dispatchers.Main) {
            emitAnalytics("sendNametagTag_failed", msg)
        }
        // The original exception is kept as the cause.
        return Result.failure(Exception(msg, sent.exceptionOrNull()))
    }

    private fun emitAnalytics(event: String, detail: String) {
        // Iterates the set snapshot held at call time.
        hostListeners.value.forEach { it.onAnalyticsEvent(event, detail) }
    }

    private fun transferPathForIdentity(identity: EbtTagIdentity): TransferPath =
        when (identity) {
            is EbtTagIdentity.BagId, is EbtTagIdentity.BagIdBleV21 -> TransferPath.BAGID_DEFAULT
            is EbtTagIdentity.OtherVendor -> TransferPath.OTHER_VENDOR
        }

    private suspend fun runPreTransferPath(
        path: TransferPath,
        request: TransferTagRequest,
        uniqueId: String,
        repos: NetworkRepositories,
        custodyProofCollector: CustodyProofCollector?,
    ): Result<Unit> =
        when (path) {
            // Both paths run the same default pre-transfer checks.
            TransferPath.BAGID_DEFAULT, TransferPath.OTHER_VENDOR ->
                runDefaultPreTransferChecks(request, uniqueId, repos, custodyProofCollector)
        }

}
