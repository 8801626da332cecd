/*
 * Wraps the two Hubble provisioning requests for a device so that they return ApiResult values
 * instead of throwing. Both functions trim deviceGuid and reject a blank one before any network
 * call. Allocate posts with no request body through safeApiCall and turns the response into a
 * HubbleProvisionPayload with the master key in Base64. Confirm posts confirm = true and checks
 * the status itself. Confirm's exceptions go through mapHubbleProvisionFailure, which keeps the
 * HTTP status and any decodable server ErrorResponse.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.model.ErrorResponse
import com.rennonia.sdk.model.HubbleProvisionRequest
import com.rennonia.sdk.model.HubbleProvisionResponse
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.repository.HubbleProvisionPayload

import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText

import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Requests Hubble provisioning data (device id, master key, UTC time) for the given device.
 */
suspend fun safeHubbleProvisionAllocate(
    apis: BackendApis,
    deviceGuid: String,
): ApiResult<HubbleProvisionPayload> {
    // Surrounding whitespace is dropped, so " abc " is sent as "abc"; an all-space guid returns an
    // error without calling the backend.
    val trimmedGuid = deviceGuid.trim()
    if (trimmedGuid.isEmpty()) {
        return ApiResult.Error("deviceGuid must not be blank.")
    }
    val result = safeApiCall {
        // A null request body makes this the allocate call; confirm posts to the same endpoint
        // with confirm = true.
        apis.deviceApi.v2DevicesDeviceGuidHubbleProvisionPost(
            xSourceAppKey = apis.config.sourceAppKey,
            deviceGuid = trimmedGuid,
            hubbleProvisionRequest = null,
        )
    }
    return when (result) {
        is ApiResult.Error -> result
        is ApiResult.Success -> ApiResult.Success(result.data.toHubbleProvisionPayload())
    }
}

/**
 * Confirms Hubble provisioning for the given device.
 * Only HTTP 204 counts as success; any other status is reported as an error.
 */
suspend fun safeHubbleProvisionConfirm(
    apis: BackendApis,
    deviceGuid: String,
): ApiResult<Unit> {
    val trimmedGuid = deviceGuid.trim()
    if (trimmedGuid.isEmpty()) {
        return ApiResult.Error("deviceGuid must not be blank.")
    }
    return try {
        val response = apis.deviceApi.v2DevicesDeviceGuidHubbleProvisionPost(
            xSourceAppKey = apis.config.sourceAppKey,
            deviceGuid = trimmedGuid,
            hubbleProvisionRequest = HubbleProvisionRequest(confirm = true),
        )
        // Only 204 succeeds; a 200 becomes "Unexpected confirm response: HTTP 200", and other
        // statuses use the HTTP status description.
        when (response.status) {
            204 -> ApiResult.Success(Unit)
            in 200..299 -> ApiResult.Error(
                message = "Unexpected confirm response: HTTP ${response.status}",
                httpCode = response.status,
            )
            else -> ApiResult.Error(
                message = response.response.status.description,
                httpCode = response.status,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine propagates instead of turning into an
        // Error result.
        throw e
    } catch (throwable: Throwable) {
        mapHubbleProvisionFailure(throwable)
    }
}

@OptIn(ExperimentalEncodingApi::class)
private fun HubbleProvisionResponse.toHubbleProvisionPayload(): HubbleProvisionPayload =
    HubbleProvisionPayload(
        hubbleDeviceId = hubbleDeviceId,
        masterKey = Base64.encode(masterKey.value),
        utcMs = utcMs,
    )

/**
 * Shared decoder that skips unknown fields, so extra keys in an error body don't make decoding
 * fail.
 */
private val errorJson: Json = Json { ignoreUnknownKeys = true }

private suspend fun mapHubbleProvisionFailure(throwable: Throwable): ApiResult.Error {
    if (throwable is ResponseException) {
        // An undecodable or empty body gives a null serverError; the status code and description
        // are still reported.
        val errorResponse = runCatching {
            errorJson.decodeFromString<ErrorResponse>(throwable.response.bodyAsText())
        }.getOrNull()
        return ApiResult.Error(
            message = throwable.response.status.description,
            httpCode = throwable.response.status.value,
            serverError = errorResponse,
            cause = throwable,
        )
    }
    // Failures without an HTTP response use the exception message, or its toString when the
    // message is null.
    return ApiResult.Error(
        message = throwable.message ?: throwable.toString(),
        cause = throwable,
    )
}
