package com.rennonia.sdk

import androidx.compose.runtime.internal.StabilityInferred
import com.rennonia.sdk.ble.bagidEbtV21.communication.HubbleWire
import com.rennonia.sdk.models.SetupHubbleNetworkRequest
import com.rennonia.sdk.models.SetupHubbleNetworkResult
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

/**
 * Main entry point for the BagId SDK.
 *
 * This singleton must be initialized successfully before its operations can be used.
 */
@StabilityInferred(parameters = 0)
object BagIdSdk {
    private var networkRepositories: NetworkRepositories? = null

    /**
     * Runs connect, capability check, authorization, provisioned check, allocation, tag write and
     * backend confirmation in that order, and reports every failure as a failed Result instead of
     * throwing.
     */
    suspend fun setupHubbleNetwork(request: SetupHubbleNetworkRequest): Result<SetupHubbleNetworkResult> {
        ensureConfigured()
        val repos = networkRepositories
            ?: return Result.failure(
                IllegalStateException("Call initialize() successfully before setupHubbleNetwork()."),
            )
        // Blank ids are rejected before any BLE work starts.
        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("SetupHubbleNetworkRequest.uniqueDeviceId must not be blank."))
        }
        Napier.d("setupHubbleNetwork BLE=${request.deviceId} apiId=$uniqueId", tag = "BagIdSdk")

        connectBleIfNeeded(request.deviceId).onFailure { return Result.failure(it) }
        val state = getBleSdk().state.value
        val connected = state.connectedDevice
            ?: return Result.failure(IllegalStateException("No BLE device connected."))
        if (!connectedSupportsHubbleSetup(connected)) {
            return Result.failure(
                IllegalStateException("Hubble setup requires BLE 2.1 and firmware 3.1.15 or newer."),
            )
        }

        runEbtAuthorizeAndDeliverToken(uniqueId, repos, "setupHubbleNetwork", request.deviceId)
            .onFailure { return Result.failure(it) }

        // The connection is looked up again after authorization instead of reusing the earlier
        // connected device.
        val connectedAfterAuth = awaitConnectedAfterAuthorize(request.deviceId)
            ?: return Result.failure(noBleAfterAuthorizeFailure())
        val deviceInfo = connectedAfterAuth.toFacadeDeviceInfo()

        val bleSdk = getBleSdk()
        val alreadyProvisioned = bleSdk.isHubbleProvisioned().getOrElse { return Result.failure(it) }
        // An already provisioned tag gets no new allocation or write, but the backend is still
        // confirmed.
        if (alreadyProvisioned) {
            confirmHubbleProvisionOnBackend(repos, uniqueId).onFailure { return Result.failure(it) }
            // A failed read of the tag's Hubble id yields null here instead of failing the call.
            val existing = getBleSdk().readHubbleId().getOrNull()
            Napier.d("setupHubbleNetwork: tag already provisioned", tag = "BagIdSdk")
            return Result.success(
                SetupHubbleNetworkResult(
                    provisioningPerformed = false,
                    alreadyProvisioned = true,
                    hubbleDeviceIdOnTag = existing,
                    deviceInfo = deviceInfo,
                ),
            )
        }

        val allocation = repos.deviceRepository.allocateHubbleProvision(uniqueId)
        val provision = when (allocation) {
            is ApiResult.Success -> allocation.data
            is ApiResult.Error -> {
                val msg = allocation.formatUserMessage()
                publishLastError(msg)
                return Result.failure(Exception(msg, allocation.cause))
            }
        }

        val masterKey = runCatching { HubbleWire.decodeMasterKeyBase64(provision.masterKey) }
            .getOrElse { return Result.failure(it) }
        val deviceIdBytes = runCatching { HubbleWire.decodeHubbleDeviceIdHex(provision.hubbleDeviceId) }
            .getOrElse { return Result.failure(it) }
        // With no utcMs from the backend, the phone's current epoch milliseconds go into the blob.
        val utcMs = provision.utcMs ?: Clock.System.now().toEpochMilliseconds()
        val blob = HubbleWire.buildProvisionBlob(masterKey, utcMs, deviceIdBytes)
        Napier.d(
            "setupHubbleNetwork: writing HBS provision (key=${masterKey.size} B id=${provision.hubbleDeviceId.length} hex)",
            tag = "BagIdSdk",
        )

        getBleSdk().writeHubbleProvision(blob).onFailure { return Result.failure(it) }

        // Confirmation comes only after a successful tag write, so a failed write never reaches
        // the backend.
        confirmHubbleProvisionOnBackend(repos, uniqueId).onFailure { return Result.failure(it) }
        delay(800)

        // The returned id is the backend's value, trimmed and lowercased, not read back from the
        // tag.
        val idOnTag = provision.hubbleDeviceId.trim().lowercase()
        return Result.success(
            SetupHubbleNetworkResult(
                provisioningPerformed = true,
                hubbleDeviceIdOnTag = idOnTag,
                deviceInfo = deviceInfo,
            ),
        )
    }

}
