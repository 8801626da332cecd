/*
 * Sends each of four request models as the body of a POST to a fixed path through one private
 * helper, then turns the untyped result into a typed HttpResponse with wrap(). The class keeps no
 * state beyond the base URL and HTTP client it hands to ApiClient, and nothing in it orders the
 * calls.
 */
package com.rennonia.sdk.api

import com.rennonia.sdk.model.EbtAuthorizationRequest
import com.rennonia.sdk.model.EbtAuthorizationResponse
import com.rennonia.sdk.model.EbtCustodyProofRequest
import com.rennonia.sdk.model.EbtLockLookupRequest
import com.rennonia.sdk.model.EbtLockLookupResponse
import com.rennonia.sdk.model.EbtUnlockRequest
import io.ktor.client.HttpClient
import org.openapitools.client.infrastructure.ApiClient
import org.openapitools.client.infrastructure.HttpResponse
import org.openapitools.client.infrastructure.RequestConfig
import org.openapitools.client.infrastructure.RequestMethod
import org.openapitools.client.infrastructure.wrap

/**
 * Client for the /v2/ebt-* endpoints: lock lookup, custody proof, authorization and unlock. Every
 * call is a POST with the X-Source-App-Key header and the bearer token.
 */
open class EBTApi(baseUrl: String, httpClient: HttpClient) : ApiClient(baseUrl, httpClient) {

    open suspend fun v2EbtLookupsPost(xSourceAppKey: kotlin.String, ebtLockLookupRequest: EbtLockLookupRequest): HttpResponse<EbtLockLookupResponse> =
        post("/v2/ebt-lookups", xSourceAppKey, ebtLockLookupRequest).wrap()

    /**
     * The result is typed as Unit, so no response body model is read for custody proofs, as with
     * unlocks.
     */
    open suspend fun v2EbtCustodyProofsPost(xSourceAppKey: kotlin.String, ebtCustodyProofRequest: EbtCustodyProofRequest): HttpResponse<Unit> =
        post("/v2/ebt-custody-proofs", xSourceAppKey, ebtCustodyProofRequest).wrap()

    open suspend fun v2EbtAuthorizationsPost(xSourceAppKey: kotlin.String, ebtAuthorizationRequest: EbtAuthorizationRequest): HttpResponse<EbtAuthorizationResponse> =
        post("/v2/ebt-authorizations", xSourceAppKey, ebtAuthorizationRequest).wrap()

    open suspend fun postV2EbtUnlocks(xSourceAppKey: kotlin.String, ebtUnlockRequest: EbtUnlockRequest): HttpResponse<Unit> =
        post("/v2/ebt-unlocks", xSourceAppKey, ebtUnlockRequest).wrap()

    /**
     * Builds a fresh RequestConfig and mutable header map for every call, marks it as needing
     * authentication and names the two auth schemes, sourceAppKey and bearerAuth, for jsonRequest.
     */
    private suspend fun post(path: String, xSourceAppKey: String, body: Any) = jsonRequest(
        RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = path,
            headers = mutableMapOf("X-Source-App-Key" to xSourceAppKey),
            requiresAuthentication = true,
        ),
        body,
        listOf("sourceAppKey", "bearerAuth"),
    )
}
