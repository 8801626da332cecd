package com.rennonia.sdk

import com.rennonia.sdk.model.JourneyAddWithBcbpRequest
import com.rennonia.sdk.model.JourneyResponse
import com.rennonia.sdk.models.LoadJourneyRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.repository.NetworkRepositories

internal suspend fun loadJourneyFromBcbp(
    repos: NetworkRepositories,
    request: LoadJourneyRequest
): ApiResult<JourneyResponse> {
    // request must be LoadJourneyRequest.Bcbp, or this cast throws ClassCastException; after it,
    // request.airline resolves through the smart cast.
    return repos.journeyRepository.loadFromBcbp(
        JourneyAddWithBcbpRequest(
            (request as LoadJourneyRequest.Bcbp).scanData,
            request.airline
        )
    )
}
