/*
 * Builds the backend API bundle. One OkHttp-based Ktor client with JSON content negotiation is
 * created, then shared by all five API wrappers, each given the config's normalized base URL. That
 * same client is also stored in the returned BackendApis.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.api.AuthApi
import com.rennonia.sdk.api.CertificateApi
import com.rennonia.sdk.api.DeviceApi
import com.rennonia.sdk.api.EBTApi
import com.rennonia.sdk.api.JourneyApi
import com.rennonia.sdk.network.api.BackendApis
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import org.openapitools.client.infrastructure.ApiClient

public object KtorBackendClient {
    public fun create(config: BackendApiConfig): BackendApis {
        // Each call to create makes a new HttpClient, so APIs from separate calls never share
        // connections.
        val httpClient = createHttpClient()
        return BackendApis(
            config = config,
            authApi = AuthApi(config.normalizedBaseUrl, httpClient),
            certificateApi = CertificateApi(config.normalizedBaseUrl, httpClient),
            ebtApi = EBTApi(config.normalizedBaseUrl, httpClient),
            journeyApi = JourneyApi(config.normalizedBaseUrl, httpClient),
            deviceApi = DeviceApi(config.normalizedBaseUrl, httpClient),
            httpClient = httpClient,
        )
    }
}

/**
 * The client all APIs share: JSON bodies and responses through kotlinx.serialization.
 */
internal fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(ContentNegotiation) { json(ApiClient.JSON_DEFAULT) }
}
