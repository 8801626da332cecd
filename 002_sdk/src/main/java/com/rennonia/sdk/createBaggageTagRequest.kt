package com.rennonia.sdk

import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.models.CreateBaggageTagRequest
import com.rennonia.sdk.network.repository.NetworkRepositories

/**
 * Only journeyId is read from request; body is sent unchanged.
 */
internal suspend fun createBaggageTagRequest(
    repos: NetworkRepositories,
    request: CreateBaggageTagRequest,
    body: GenerateBagTagModel
) = repos.journeyRepository.generateBaggageTag(request.journeyId, body)
