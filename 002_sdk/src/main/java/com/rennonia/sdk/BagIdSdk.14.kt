package com.rennonia.sdk

import com.rennonia.sdk.mappers.toCustodyHints
import com.rennonia.sdk.model.EbtCustodyProofRequest
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofAttemptsExhaustedException
import com.rennonia.sdk.models.CustodyProofCancelledException
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay

object BagIdSdk {
    private suspend fun submitCustodyProofAttempt(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector,
        currentHints: CustodyHints,
        attempt: Int,
        maxAttempts: Int,
        lastSubmitError: String?,
    ): CustodyProofStep {
        // A null from the collector means the user cancelled, which ends the flow without further
        // attempts.
        val input = collector.collect(currentHints, attempt, maxAttempts, lastSubmitError)
            ?: return CustodyProofStep.Failed(CustodyProofCancelledException())
        val pnr = input.recordLocator.trim()
        val surname = input.surname.trim()
        // Blank input uses up an attempt just like a rejected submit.
        if (pnr.isEmpty() || surname.isEmpty()) {
            val msg = "PNR and surname are required."
            publishLastError(msg)
            return if (attempt == maxAttempts) {
                CustodyProofStep.Failed(CustodyProofAttemptsExhaustedException(maxAttempts, msg, null))
            } else {
                CustodyProofStep.Retry(currentHints, msg)
            }
        }

        // Surname is sent uppercased, while the PNR is only trimmed.
        when (
            val proofResult = repos.ebtRepository.submitCustodyProof(
                EbtCustodyProofRequest(
                    uniqueId = uniqueId,
                    recordLocator = pnr,
                    surname = surname.uppercase(),
                ),
            )
        ) {
            is ApiResult.Success -> return CustodyProofStep.Completed
            is ApiResult.Error -> {
                return handleCustodySubmitError(uniqueId, repos, proofResult, attempt, maxAttempts, currentHints)
            }
        }
    }

    private suspend fun handleCustodySubmitError(
        uniqueId: String,
        repos: NetworkRepositories,
        proofResult: ApiResult.Error,
        attempt: Int,
        maxAttempts: Int,
        currentHints: CustodyHints,
    ): CustodyProofStep {
        val errMsg = proofResult.formatUserMessage()
        publishLastError(errMsg)
        // On the last attempt the lock is not re-checked, so a submit that cleared it still
        // reports exhaustion.
        if (attempt == maxAttempts) {
            return CustodyProofStep.Failed(
                CustodyProofAttemptsExhaustedException(maxAttempts, errMsg, proofResult.cause),
            )
        }
        // A failed submit may still have cleared the lock; re-check before asking again.
        return when (val again = repos.ebtRepository.lookupLock(EbtLockLookupRequest(uniqueId))) {
            is ApiResult.Success -> {
                // Fresh hints from the lookup replace the old ones. A failed lookup keeps the
                // current hints.
                val data = again.data
                // A null flag counts as no proof required, so the flow completes rather than
                // asking again.
                if (data.requiresCustodyProof != true) CustodyProofStep.Completed
                else CustodyProofStep.Retry(data.hints.toCustodyHints(), errMsg)
            }
            else -> CustodyProofStep.Retry(currentHints, errMsg)
        }
    }

    private suspend fun runEbtAuthorizeAndDeliverToken(
        uniqueId: String,
        repos: NetworkRepositories,
        logContext: String,
        bleDeviceId: String,
    ): Result<Unit> {
        val maxAttempts = 3
        var lastError: Throwable? = null
        for (attempt in 1..maxAttempts) {
            if (attempt > 1) {
                Napier.w(
                    "$logContext: SEC handshake dropped (attempt ${attempt - 1}) — reconnecting",
                    tag = "BagIdSdk",
                )
                delay(800)
                reconnectForTransfer(bleDeviceId).onFailure { lastError = it }
                // lastError still holds the previous attempt's disconnect error, so a successful
                // reconnect passes this check. Only a reconnect failure that isn't a BLE
                // disconnect ends the loop here.
                if (lastError != null && !isBleDisconnectError(lastError)) return Result.failure(lastError!!)
            }
            val result = runEbtAuthorizeAndDeliverTokenOnce(uniqueId, repos, logContext)
            if (result.isSuccess) return result
            lastError = result.exceptionOrNull()
            // Only BLE disconnects are retried; any other failure, or a disconnect on the last
            // attempt, is returned as is.
            if (attempt != maxAttempts && isBleDisconnectError(lastError)) continue
            return result
        }
        return Result.failure(lastError ?: IllegalStateException("BLE SEC handshake failed before authorize"))
    }
}
