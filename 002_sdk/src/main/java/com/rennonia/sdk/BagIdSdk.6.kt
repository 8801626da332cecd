package com.rennonia.sdk

import com.rennonia.sdk.mappers.toFacadeJourney
import com.rennonia.sdk.mappers.toPassengerDto
import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.models.BagIdSdkException
import com.rennonia.sdk.models.CreateAirlineBaggageRequest
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.models.CustodyProofCollector
import com.rennonia.sdk.models.Journey
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.models.TransferResult
import com.rennonia.sdk.models.TransferTagRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.formatUserMessage
import com.rennonia.sdk.network.repository.NetworkRepositories
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BagIdSdk {

    /**
     * Null until initialize() succeeds. Since this is an object, the value is shared by every
     * caller in the process.
     */
    private var networkRepositories: NetworkRepositories? = null

    private suspend fun loadJourneyOrFailure(request: LoadJourneyRequest): Result<Journey> {
        // A null repository means initialize() has not succeeded; this returns a failure rather
        // than throwing.
        val repos = networkRepositories ?: return Result.failure(
            BagIdSdkException("Call initialize() successfully before loadJourney()."),
        )
        return when (request) {
            is LoadJourneyRequest.Bcbp -> {
                // Only the length is logged, so the scanned data never reaches the log.
                Napier.d(message = "loadJourney Bcbp scanData len=${request.scanData.length}", tag = "BagIdSdk")
                when (val api = callWithSessionRetry(repos, "loadJourney") {
                    repos.modelData.loadJourney(request.scanData)
                }) {
                    is ApiResult.Success -> {
                        val mapped = try {
                            Result.success(toFacadeJourney(api.data))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Napier.e(message = "loadJourney mapping failed: ${e.message}", throwable = e, tag = "BagIdSdk")
                            Result.failure(BagIdSdkException(e.message ?: "loadJourney mapping failed", e))
                        }
                        // Failures are reported on the main thread before being returned.
                        if (mapped.isFailure) {
                            // The coroutine suspends until the main-thread callback returns, so
                            // the caller receives the failure only after the notification has run.
                            withContext(Dispatchers.Main) { notifyLoadJourneyMappingFailure(mapped) }
                        }
                        mapped
                    }
                    is ApiResult.Error -> {
                        // The message is built once so the log, the callback and the returned
                        // exception all carry the same text.
                        val msg = api.formatUserMessage()
                        Napier.e(message = "loadJourney failed: $msg", throwable = api.cause, tag = "BagIdSdk")
                        withContext(Dispatchers.Main) { notifyLoadJourneyError(msg) }
                        Result.failure(BagIdSdkException(msg, api.cause))
                    }
                }
            }
            is LoadJourneyRequest.AirlinePayload -> {
                Result.failure(BagIdSdkException("loadJourney(AirlinePayload) not implemented yet"))
            }
        }
    }

    suspend fun createBaggageTag(request: CreateBaggageTagRequest): Result<Journey> {
        ensureConfigured()
        // ensureConfigured() runs outside this try, so anything it throws reaches the caller
        // directly. Other non-cancellation exceptions come back as Result.failure.
        return try {
            createBaggageTagOrFailure(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Napier.e(message = "createBaggageTag failed: ${e.message}", throwable = e, tag = "BagIdSdk")
            Result.failure(BagIdSdkException(e.message ?: "createBaggageTag failed", e))
        }
    }

    private suspend fun createBaggageTagOrFailure(request: CreateBaggageTagRequest): Result<Journey> {
        val repos = networkRepositories ?: return Result.failure(
            BagIdSdkException("Call initialize() successfully before createBaggageTag()."),
        )
        // An empty passenger list is rejected before any network call is made.
        if (request.passengerList.isEmpty()) {
            return Result.failure(
                BagIdSdkException("CreateBaggageTagRequest.passengerList must not be empty."),
            )
        }
        Napier.d(
            message = "createBaggageTag journeyId=${request.journeyId}, passengers=${request.passengerList.size}",
            tag = "BagIdSdk",
        )
        // Each passenger is converted to its DTO, keeping the list order; slotNumber is sent as
        // slotNo.
        val body = GenerateBagTagModel(
            jaPassenger = request.passengerList.map { it.toPassengerDto() },
            lpn = request.lpn,
            slotNo = request.slotNumber,
        )
        return when (
            val api = callWithSessionRetry(repos, "createBaggageTag") {
                repos.modelData.generateBagTag(request.journeyId, body)
            }
        ) {
            is ApiResult.Success -> {
                val mapped = try {
                    Result.success(toFacadeJourney(api.data))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Napier.e(message = "createBaggageTag mapping failed: ${e.message}", throwable = e, tag = "BagIdSdk")
                    Result.failure(BagIdSdkException(e.message ?: "createBaggageTag mapping failed", e))
                }
                // Failures are reported on the main thread before being returned.
                if (mapped.isFailure) {
                    withContext(Dispatchers.Main) { notifyCreateBaggageTagMappingFailure(mapped) }
                }
                mapped
            }
            is ApiResult.Error -> {
                val msg = api.formatUserMessage()
                Napier.e(message = "createBaggageTag failed: $msg", throwable = api.cause, tag = "BagIdSdk")
                withContext(Dispatchers.Main) { notifyCreateBaggageTagError(msg) }
                Result.failure(BagIdSdkException(msg, api.cause))
            }
        }
    }

    suspend fun createAirlineBaggage(request: CreateAirlineBaggageRequest): Result<Journey> {
        Napier.d(message = "createAirlineBaggage(request=$request) — stub", tag = "BagIdSdk")
        return Result.failure(
            UnsupportedOperationException("createAirlineBaggage not implemented yet"),
        )
    }

    suspend fun transferTag(
        request: TransferTagRequest,
        custodyProofCollector: CustodyProofCollector? = null,
    ): Result<TransferResult> {
        ensureConfigured()
        val repos = networkRepositories ?: return Result.failure(
            IllegalStateException("Call initialize() successfully before transferTag()."),
        )
        // A whitespace-only id counts as blank. The trimmed value, not the raw field, is the one
        // sent on.
        val uniqueId = request.uniqueDeviceId.trim()
        if (uniqueId.isEmpty()) {
            return Result.failure(
                IllegalArgumentException("TransferTagRequest.uniqueDeviceId must not be blank."),
            )
        }
        Napier.d(
            message = "transferTag BLE=${request.deviceId} apiId=$uniqueId baggageId=${request.baggageId} journey=${request.journeyId}",
            tag = "BagIdSdk",
        )
        return executeTransferTag(request, repos, uniqueId, custodyProofCollector)
    }

}
