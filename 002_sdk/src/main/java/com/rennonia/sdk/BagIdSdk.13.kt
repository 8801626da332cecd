package com.rennonia.sdk

import com.rennonia.sdk.mappers.toCustodyHints
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.models.BagIdConfig
import com.rennonia.sdk.models.CustodyHints
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.clampCustodyMaxAttempts
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories

@Suppress("TooManyFunctions")
object BagIdSdk {

    @Volatile
    private var config: BagIdConfig? = null

    @Suppress("CyclomaticComplexMethod")
    private suspend fun runDefaultPreTransferChecks(
        request: com.rennonia.sdk.models.TransferTagRequest,
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?
    ): Result<Unit> {
        // Each step must succeed before the next runs; the first failure is returned unchanged.
        runEbtLockCustodyChecks(uniqueId, repos, collector).getOrElse { return Result.failure(it) }
        val uuid = request.deviceId
        runEbtAuthorizeAndDeliverToken(uniqueId, repos, "transferTag", uuid).getOrElse { return Result.failure(it) }
        return ensureBleConnectedAfterAuthorize(uuid, "transferTag")
    }

    private suspend fun runEbtLockCustodyChecks(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?
    ): Result<Unit> {
        return when (val lookup = repos.ebtRepository.lookupLock(EbtLockLookupRequest(uniqueId))) {
            is ApiResult.Error -> publishLookupLockError(lookup)
            is ApiResult.Success -> {
                // A null requiresCustodyProof counts as not required, so the transfer goes on
                // without any proof step.
                if (lookup.data.requiresCustodyProof != true) return Result.success(Unit)
                val hints = lookup.data.hints.toCustodyHints()
                return completeCustodyProofLoop(uniqueId, repos, collector, hints)
            }
        }
    }

    private suspend fun publishLookupLockError(lookup: ApiResult.Error): Result<Unit> {
        // The same message is published and carried by the failure, so both report identical text.
        val msg = lookup.formatUserMessage()
        publishLastError(msg)
        return Result.failure(Exception(msg, lookup.cause))
    }

    private fun missingCustodyCollectorFailure(): IllegalStateException =
        IllegalStateException(
            "EBT lock requires custody proof. Provide CustodyProofCollector via transferTag(...), sendNametagTag(...), " +
                "or BagIdConfig.custodyProofCollector."
        )

    @Suppress("NestedBlockDepth", "LoopWithTooManyJumpStatements")
    private suspend fun completeCustodyProofLoop(
        uniqueId: String,
        repos: NetworkRepositories,
        collector: CustodyProofCollector?,
        initialHints: CustodyHints
    ): Result<Unit> {
        // A missing collector fails only when the lock asks for proof, and it fails before any
        // attempt is sent.
        if (collector == null) {
            return Result.failure(missingCustodyCollectorFailure())
        }
        val localCollector = collector
        // With no config yet, the clamp still gets null and yields the attempt bound.
        val maxAttempts = clampCustodyMaxAttempts(config?.maxCustodyProofAttempts)
        var hints = initialHints
        var lastError: String? = null
        for (attempt in 1..maxAttempts) {
            when (val step = submitCustodyProofAttempt(uniqueId, repos, localCollector, hints, attempt, maxAttempts, lastError)) {
                is CustodyProofStep.Completed -> return Result.success(Unit)
                is CustodyProofStep.Failed -> return Result.failure(step.error)
                is CustodyProofStep.Retry -> {
                    // Hints from a Retry replace the previous ones, so each attempt uses what the
                    // last response returned.
                    hints = step.hints
                    lastError = step.lastError
                }
            }
        }
        // When every attempt ends in Retry, the last server error is reported, falling back to a
        // generic message.
        return Result.failure(
            IllegalStateException(lastError ?: "EBT lock custody proof was not accepted after $maxAttempts attempts.")
        )
    }

}
