/*
 * Wraps four endpoints of the backend's journey API as suspend calls, each returning the ApiResult
 * that safeApiCall builds around the call. Every request carries the source app key taken from the
 * API config. The two baggage calls also name an existing journey by its id.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.model.AirlineBaggageCreateRequest
import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.model.JourneyAddWithBcbpRequest
import com.rennonia.sdk.model.JourneyFromAirlinePayloadRequest
import com.rennonia.sdk.model.JourneyResponse
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.safeApiCall

class JourneyRepository(private val backendApis: BackendApis) {
    /**
     * This value is read once, when the repository is built, and is sent as the first argument of
     * every journey call.
     */
    private val sourceAppKey = backendApis.config.sourceAppKey

    suspend fun loadFromBcbp(request: JourneyAddWithBcbpRequest): ApiResult<JourneyResponse> {
        return safeApiCall {
            backendApis.journeyApi.v2JourneysFromBcbpPost(sourceAppKey, request)
        }
    }

    /**
     * The BCBP call returns one journey, but this call returns a list of journeys for a single
     * payload.
     */
    suspend fun loadFromAirlinePayload(
        request: JourneyFromAirlinePayloadRequest
    ): ApiResult<List<JourneyResponse>> {
        return safeApiCall {
            backendApis.journeyApi.v2JourneysFromAirlinePayloadPost(sourceAppKey, request)
        }
    }

    suspend fun generateBaggageTag(journeyId: Int, request: GenerateBagTagModel): ApiResult<JourneyResponse> {
        return safeApiCall {
            backendApis.journeyApi.v2JourneysJourneyIdBaggageTagsPost(sourceAppKey, journeyId, request)
        }
    }

    suspend fun createAirlineBaggage(journeyId: Int, request: AirlineBaggageCreateRequest): ApiResult<JourneyResponse> {
        return safeApiCall {
            backendApis.journeyApi.v2JourneysJourneyIdAirlineBaggagesPost(
                sourceAppKey,
                journeyId,
                request
            )
        }
    }
}
