package com.rennonia.sdk

import com.rennonia.sdk.ble.bagidEbt.BleAuthHandshakeMock
import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main entry point for BagID client SDK.
 */
object BagIdSdk {

    /**
     * Steps must run in this order: the SEC handshake yields the nonce, the server authorizes with
     * it, then the returned token goes to the tag. The first failure stops the chain.
     */
    private suspend fun runEbtAuthorizeAndDeliverTokenOnce(
        uniqueId: String,
        repos: NetworkRepositories,
        logContext: String,
    ): Result<Unit> {
        bleSdk.prepareEbtAuthorization().getOrElse { e ->
            val msg = e.message ?: "BLE SEC handshake failed before authorize"
            withContext(Dispatchers.Main) { _lastErrorMessage.value = msg }
            return Result.failure(Exception(msg, e))
        }
        // Read only after prepareEbtAuthorization succeeds. A null nonce fails without setting the
        // last error message.
        val nonce = BleAuthHandshakeMock.lastDeviceNonce
            ?: return Result.failure(IllegalStateException("No device nonce — SEC handshake did not produce a nonce for authorization."))
        // A non-null failure aborts before any network call is made.
        failAuthorizeNonceOrNull(nonce)?.let { failure ->
            return Result.failure(failure)
        }
        return when (
            val auth = repos.ebtRepository.authorize(EbtAuthorizationRequest(uniqueId, nonce))
        ) {
            is ApiResult.Error -> {
                val msg = formatUserMessage(auth)
                withContext(Dispatchers.Main) { _lastErrorMessage.value = msg }
                Result.failure(BagIdSdkException(msg, auth.cause))
            }
            is ApiResult.Success -> {
                // Logs only the token's length, never the token itself.
                Napier.d(
                    "$logContext: ebt-authorizations OK (transaction token length=${auth.data.transactionToken.length})",
                    tag = "BagIdSdk",
                )
                bleSdk.submitTransactionToken(auth.data.transactionToken).let { submitted ->
                    submitted.fold(
                        onSuccess = {
                            Napier.d(
                                "$logContext: SEC transaction token delivered to tag",
                                tag = "BagIdSdk",
                            )
                            Result.success(Unit)
                        },
                        onFailure = { e ->
                            val msg = e.message ?: "Failed to deliver transaction token to tag"
                            withContext(Dispatchers.Main) { _lastErrorMessage.value = msg }
                            Result.failure(Exception(msg, e))
                        },
                    )
                }
            }
        }
    }

    /**
     * Ensures BLE is still connected to [bleDeviceId] before EBT GATT steps. Reconnects if the link dropped.
     */
    private suspend fun ensureConnectedForBleOps(bleDeviceId: String, logContext: String): Result<Unit> {
        val connected = bleSdk.state.value.connectedDevice
        // Both ids are trimmed before comparing, and a null connected device never matches.
        if (connected?.deviceId?.trim() == bleDeviceId.trim()) {
            return Result.success(Unit)
        }
        Napier.d(
            "$logContext: reconnecting before BLE ops (still=${connected != null} idMatch=${connected?.deviceId?.trim() == bleDeviceId.trim()})",
            tag = "BagIdSdk",
        )
        reconnectForTransfer(bleDeviceId).onFailure { e ->
            return bleReconnectFailure(e)
        }
        // A successful reconnect is not enough; a false result from the merged-connection wait
        // still fails.
        if (waitForMergedEbtConnection(bleDeviceId)) {
            return Result.success(Unit)
        }
        return Result.failure(noBleAfterAuthorizeFailure())
    }

    /**
     * After authorize, confirm GATT for [bleDeviceId] still exists; otherwise [reconnectForTransfer].
     * In both cases waits for the merged EBT connection.
     */
    private suspend fun ensureBleConnectedAfterAuthorize(bleDeviceId: String, logContext: String): Result<Unit> {
        // Unlike ensureConnectedForBleOps, this waits for the merged EBT connection even when the
        // device already matches.
        val connected = bleSdk.state.value.connectedDevice
        if (connected == null || connected.deviceId?.trim() != bleDeviceId.trim()) {
            Napier.d(
                "$logContext: reconnecting after authorize (still=${connected != null} idMatch=${connected?.deviceId?.trim() == bleDeviceId.trim()})",
                tag = "BagIdSdk",
            )
            reconnectForTransfer(bleDeviceId).onFailure { e ->
                return bleReconnectFailure(e)
            }
        }
        if (waitForMergedEbtConnection(bleDeviceId)) {
            return Result.success(Unit)
        }
        return Result.failure(noBleAfterAuthorizeFailure())
    }

    private suspend fun publishLastError(message: String) {
        // The last error value is written only on the Main dispatcher, as elsewhere in this
        // object.
        withContext(Dispatchers.Main) { _lastErrorMessage.value = message }
    }

}
