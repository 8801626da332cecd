/*
 * Wraps the federated login and token refresh endpoints of the auth API, running each inside
 * safeApiCall so the caller gets an ApiResult of LoginResponse. Both requests send the source app
 * key captured when the repository is built.
 */
package com.rennonia.sdk.network.repository

import com.rennonia.sdk.model.FederatedLoginRequest
import com.rennonia.sdk.model.LoginResponse
import com.rennonia.sdk.model.RefreshTokenRequest
import com.rennonia.sdk.network.ApiResult
import com.rennonia.sdk.network.api.BackendApis
import com.rennonia.sdk.network.safeApiCall
import io.github.aakira.napier.Napier

class AuthRepository(private val backendApis: BackendApis) {

    /**
     * Both values are read once, at construction, so later config changes are not seen here.
     */
    private val sourceAppKey = backendApis.config.sourceAppKey
    /**
     * Used only in the refresh log message below, not to build any request.
     */
    private val authBaseUrl = backendApis.config.normalizedBaseUrl

    suspend fun loginFederated(request: FederatedLoginRequest): ApiResult<LoginResponse> {
        return safeApiCall {
            // The caller's request goes through unchanged; the repository adds only the source app
            // key.
            backendApis.authApi.v2AuthFederatedSessionsPost(
                xSourceAppKey = sourceAppKey,
                federatedLoginRequest = request,
            )
        }
    }

    suspend fun refreshToken(request: RefreshTokenRequest): ApiResult<LoginResponse> {
        return safeApiCall {
            // Logs only whether the key and refresh token are non-blank, never their values.
            Napier.d(
                message =
                    "[v2_auth] refresh request: baseUrl=$authBaseUrl path=/v2/auth/refresh/sessions " +
                        "hasSourceAppKey=${sourceAppKey.isNotBlank()} hasRefreshToken=${request.refreshToken.isNotBlank()}",
                tag = "BagIdSdk",
            )
            // Sends the same key header as loginFederated; only the endpoint and body type differ.
            backendApis.authApi.v2AuthRefreshSessionsPost(
                xSourceAppKey = sourceAppKey,
                refreshTokenRequest = request,
            )
        }
    }
}
