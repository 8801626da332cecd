package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.IBagIdBleTag
import com.rennonia.sdk.models.ReadHubbleIdRequest
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier

object BagIdSdk {

    private var networkRepositories: NetworkRepositories? = null

    /**
     * Hubble ID (HBS) flow:
     * 1) Connect to known BLE ID ([ReadHubbleIdRequest.deviceId]) if needed.
     * 2) Authorize using [ReadHubbleIdRequest.uniqueDeviceId] and deliver token to the known BLE ID.
     * 3) If the connection was lost or points to another device, reconnect to known BLE ID; then wait for the
     *    merged EBT connection and call [IBagIdBleTag.readHubbleId].
     */
    suspend fun readHubbleId(request: ReadHubbleIdRequest): Result<String> {
        ensureConfigured()
        // ensureConfigured alone does not guarantee repositories exist.
        val repos = networkRepositories
            ?: return Result.failure(IllegalStateException("Call initialize() successfully before readHubbleId()."))
        // Whitespace is trimmed, and a blank ID fails before any BLE work.
        val apiId = request.uniqueDeviceId.trim()
        if (apiId.isEmpty()) {
            return Result.failure(IllegalArgumentException("ReadHubbleIdRequest.uniqueDeviceId must not be blank."))
        }
        val knownBle = request.deviceId
        Napier.d("readHubbleId BLE=$knownBle apiId=$apiId", tag = "BagIdSdk")
        connectBleIfNeeded(knownBle).getOrElse { return Result.failure(it) }
        // Success from connectBleIfNeeded is not taken as proof of a link; the state must show a
        // connected device.
        if (bleSdk.state.value.connectedDevice == null) {
            return Result.failure(IllegalStateException("No BLE device connected."))
        }
        runEbtAuthorizeAndDeliverToken(apiId, repos, "readHubbleId", knownBle).getOrElse {
            return Result.failure(it)
        }
        // Token delivery can drop the link or leave another device connected, so state is read
        // again rather than reused from before authorization.
        val stillConnected = bleSdk.state.value.connectedDevice
        // IDs are compared trimmed; a null connection yields false here, so it also forces a
        // reconnect.
        val idMatches = stillConnected?.deviceId?.trim() == request.deviceId.trim()
        if (stillConnected == null || !idMatches) {
            Napier.d(
                "readHubbleId: reconnecting before HBS read (still=${stillConnected != null} idMatch=$idMatches)",
                tag = "BagIdSdk",
            )
            bleSdk.connect(knownBle).getOrElse { e ->
                return bleReconnectFailure(e)
            }
        }
        // readHubbleId needs the merged EBT connection.
        if (!waitForMergedEbtConnection(knownBle)) {
            return Result.failure(noBleAfterAuthorizeFailure())
        }
        return bleSdk.readHubbleId()
    }

}
