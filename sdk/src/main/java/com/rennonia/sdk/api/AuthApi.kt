/*
 * Sends six POST calls under /v2/auth, one per method: five log-in or refresh calls that answer
 * with a LoginResponse and one nonce call that answers with a NonceResponse. Every method follows
 * the same steps: it puts the caller's source-app key into an X-Source-App-Key header, leaves the
 * query map empty, and marks the RequestConfig as needing authentication. It then passes the
 * config, the body and a list of auth scheme names to the helpers inherited from ApiClient. Apart
 * from what the base ApiClient keeps from the constructor, the class holds no state, and no method
 * calls another.
 */
package com.rennonia.sdk.api

import com.rennonia.sdk.model.AttestationLoginRequest
import com.rennonia.sdk.model.B2BSecretLoginRequest
import com.rennonia.sdk.model.FederatedLoginRequest
import com.rennonia.sdk.model.GuestLoginRequest
import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.model.NonceResponse
import com.rennonia.sdk.model.RefreshTokenRequest

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.utils.EmptyContent

import kotlinx.serialization.json.Json

import org.openapitools.client.infrastructure.ApiClient
import org.openapitools.client.infrastructure.HttpResponse
import org.openapitools.client.infrastructure.RequestConfig
import org.openapitools.client.infrastructure.RequestMethod
import org.openapitools.client.infrastructure.wrap

/**
 * Open, as are all its endpoint methods, so a subclass can override one call and keep the rest.
 */
open class AuthApi : ApiClient {

    /**
     * With no arguments, requests go to the fixed default base URL; a null engine or config hook
     * is passed to ApiClient unchanged.
     */
    constructor(
        baseUrl: String = "https://api.example.com",
        httpClientEngine: HttpClientEngine? = null,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
        jsonSerializer: Json = ApiClient.JSON_DEFAULT
    ) : super(baseUrl, httpClientEngine, httpClientConfig, jsonSerializer)

    /**
     * Takes an HttpClient that is already built, so whatever that client was configured with also
     * applies to these calls.
     */
    constructor(
        baseUrl: String,
        httpClient: HttpClient
    ) : super(baseUrl, httpClient)

    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthAttestationSessionsPost(xSourceAppKey: kotlin.String, attestationLoginRequest: AttestationLoginRequest) : HttpResponse<LoginResponse> {
        // Scheme names handed to the base client with the request; this call lists only
        // sourceAppKey.
        val localVariableAuthNames = listOf("sourceAppKey")
        val localVariableBody = attestationLoginRequest
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        // The key is always sent in this header as given; nothing here checks for an empty or
        // blank value.
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        // The body type is Any?, so the same config shape serves every endpoint, and
        // requiresAuthentication is true for all six.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/attestation/sessions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        // The body is sent through jsonRequest, and wrap yields HttpResponse<LoginResponse>, with
        // the type argument taken from the declared return type.
        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthB2bSecretSessionsPost(xSourceAppKey: kotlin.String, b2BSecretLoginRequest: B2BSecretLoginRequest) : HttpResponse<LoginResponse> {
        // This is the only call that lists two schemes, b2bSecret before sourceAppKey; every other
        // method lists sourceAppKey alone.
        val localVariableAuthNames = listOf("b2bSecret", "sourceAppKey")
        val localVariableBody = b2BSecretLoginRequest
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/b2b-secret/sessions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * Has the same steps as the attestation call; only the body type and the path
     * /v2/auth/federated/sessions differ.
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthFederatedSessionsPost(xSourceAppKey: kotlin.String, federatedLoginRequest: FederatedLoginRequest) : HttpResponse<LoginResponse> {
        val localVariableAuthNames = listOf("sourceAppKey")
        val localVariableBody = federatedLoginRequest
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/federated/sessions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * A guest log-in takes the same steps, posting a GuestLoginRequest to /v2/auth/guest/sessions.
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthGuestSessionsPost(xSourceAppKey: kotlin.String, guestLoginRequest: GuestLoginRequest) : HttpResponse<LoginResponse> {
        val localVariableAuthNames = listOf("sourceAppKey")
        val localVariableBody = guestLoginRequest
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/guest/sessions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthNoncesPost(xSourceAppKey: kotlin.String) : HttpResponse<NonceResponse> {
        val localVariableAuthNames = listOf("sourceAppKey")
        // The nonce call has no request body, so EmptyContent stands where the other methods pass
        // a model.
        val localVariableBody = EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/nonces",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        // Uses request rather than jsonRequest because EmptyContent is not a model to be sent as
        // JSON. For example, v2AuthNoncesPost("k1") posts to /v2/auth/nonces with header
        // X-Source-App-Key: k1 and returns HttpResponse<NonceResponse>.
        return request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthRefreshSessionsPost(xSourceAppKey: kotlin.String, refreshTokenRequest: RefreshTokenRequest) : HttpResponse<LoginResponse> {
        // Refreshing lists only sourceAppKey; the refresh token travels inside
        // refreshTokenRequest, not in a header.
        val localVariableAuthNames = listOf("sourceAppKey")
        val localVariableBody = refreshTokenRequest
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/refresh/sessions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        // The reply has the same LoginResponse shape as the log-in calls, so callers can handle a
        // refreshed session the same way as a new one.
        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }
}
