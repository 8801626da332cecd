package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.model.EbtUnlockRequest
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.ClearResult
import com.rennonia.sdk.models.ClearTagRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BagIdSdk {
    private var networkRepositories: NetworkRepositories? = null

    // Clears a tag: connects over BLE, authorizes the EBT device, delivers the
    // transaction token, blanks the display and unlocks the device at the backend.
    suspend fun clearTag(request: ClearTagRequest): Result<ClearResult> {
        ensureConfigured()
        // ensureConfigured() may leave the repositories unset, so null still fails here.
        val repos = networkRepositories
            ?: return Result.failure(IllegalStateException("Call initialize() successfully before clearTag()."))

        // The trimmed id goes to the backend while the untrimmed deviceId is used for BLE. A blank
        // id fails before any connection is attempted.
        val apiUniqueId = request.uniqueDeviceId.trim()
        if (apiUniqueId.isEmpty()) {
            return Result.failure(IllegalArgumentException("ClearTagRequest.uniqueDeviceId must not be blank."))
        }

        Napier.d(
            "clearTag BLE=${request.deviceId} apiId=$apiUniqueId",
            tag = "BagIdSdk",
        )

        connectBleIfNeeded(request.deviceId).getOrElse { return Result.failure(it) }
        if (bleSdk.state.value.connectedDevice == null) {
            return Result.failure(IllegalStateException("No BLE device connected."))
        }

        bleSdk.prepareEbtAuthorization().getOrElse { e ->
            val msg = e.message ?: "BLE SEC handshake failed before authorize"
            // Listener callbacks are always delivered on the main dispatcher.
            withContext(Dispatchers.Main) { state.value.listener?.clearTagError(msg) }
            return Result.failure(Exception(msg, e))
        }

        // The nonce is read from shared state that prepareEbtAuthorization fills, so this must
        // stay after that call. A null nonce stops before any backend request.
        val nonce = BleAuthHandshakeMock.lastDeviceNonce
            ?: return Result.failure(
                IllegalStateException("No device nonce \u2014 SEC handshake did not produce a nonce for authorization."),
            )

        // A non-null result here aborts before the authorize call reaches the backend.
        failAuthorizeNonceOrNull(nonce)?.let { return Result.failure(it) }

        val authResult = repos.ebtRepository.authorize(
            EbtAuthorizationRequest(
                uniqueDeviceId = apiUniqueId,
                nonce = nonce,
            ),
        )
        val token = when (authResult) {
            is ApiResult.Success -> {
                // Only the token length is logged, never the token itself.
                Napier.d(
                    "clearTag: ebt-authorizations OK (transaction token length=${authResult.data.transactionToken.length})",
                    tag = "BagIdSdk",
                )
                authResult.data.transactionToken
            }
            is ApiResult.Error -> {
                val msg = authResult.formatUserMessage()
                withContext(Dispatchers.Main) { state.value.listener?.clearTagError(msg) }
                return Result.failure(BagIdSdkException(msg, authResult.cause))
            }
        }

        bleSdk.submitTransactionToken(token).getOrElse { e ->
            val msg = e.message ?: "Failed to deliver transaction token to tag"
            withContext(Dispatchers.Main) { state.value.listener?.clearTagError(msg) }
            return Result.failure(Exception(msg, e))
        }

        // Delivering the token may drop the link or leave a different device connected. The
        // display is blanked only after reconnecting to request.deviceId, compared after trimming.
        val stillConnected = bleSdk.state.value.connectedDevice
        val ebtMatches = stillConnected?.deviceId?.trim() == request.deviceId.trim()
        if (stillConnected == null || !ebtMatches) {
            Napier.d(
                "clearTag: reconnecting before BLE clear (still=${stillConnected != null} idMatch=$ebtMatches)",
                tag = "BagIdSdk",
            )
            bleSdk.connect(request.deviceId).getOrElse {
                return bleReconnectFailure(it)
            }
        }

        if (!waitForMergedEbtConnection(request.deviceId)) {
            return Result.failure(noBleAfterAuthorizeFailure())
        }

        bleSdk.blankDisplay().getOrElse { e ->
            val msg = e.message ?: "BLE clear display failed"
            withContext(Dispatchers.Main) { state.value.listener?.clearTagError(msg) }
            return Result.failure(Exception(msg, e))
        }

        when (val unlockResult = repos.ebtRepository.unlockDevice(
            EbtUnlockRequest(uniqueDeviceId = apiUniqueId),
        )) {
            is ApiResult.Success -> {
                Napier.d("clearTag: ebt-unlocks OK", tag = "BagIdSdk")
                // The status sync is scheduled only if a device is still connected. Otherwise it
                // is skipped silently.
                bleSdk.state.value.connectedDevice?.let { connected ->
                    scheduleDeviceStatusSync(
                        connected = connected,
                        backendDeviceGuid = apiUniqueId,
                        displayStatus = DeviceModel.DisplayStatus.NONE,
                    )
                }
                return Result.success(ClearResult(bleCleared = true, backendUnlocked = true))
            }
            is ApiResult.Error -> {
                val msg = unlockResult.formatUserMessage()
                withContext(Dispatchers.Main) { state.value.listener?.clearTagError(msg) }
                bleSdk.state.value.connectedDevice?.let { connected ->
                    scheduleDeviceStatusSync(
                        connected = connected,
                        backendDeviceGuid = apiUniqueId,
                        displayStatus = DeviceModel.DisplayStatus.NONE,
                    )
                }
                // The display is already blanked here, so a backend unlock error still returns
                // success, with backendUnlocked = false, after the listener is told.
                return Result.success(ClearResult(bleCleared = true, backendUnlocked = false))
            }
        }
    }
}
