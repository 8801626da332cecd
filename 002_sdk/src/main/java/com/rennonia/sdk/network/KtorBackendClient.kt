package com.rennonia.sdk.network

import com.rennonia.sdk.api.AuthApi
import com.rennonia.sdk.api.CertificateApi
import com.rennonia.sdk.api.DeviceApi
import com.rennonia.sdk.api.EBTApi
import com.rennonia.sdk.api.JourneyApi
import com.rennonia.sdk.network.api.BackendApis

public object KtorBackendClient {
    public fun create(config: BackendApiConfig): BackendApis {
        // Each create call builds a new client, and all five APIs share it. BackendApis exposes it
        // too.
        val httpClient = createHttpClient()
        return BackendApis(
            config = config,
            auth = AuthApi(config.normalizedBaseUrl, httpClient),
            certificate = CertificateApi(config.normalizedBaseUrl, httpClient),
            ebt = EBTApi(config.normalizedBaseUrl, httpClient),
            journey = JourneyApi(config.normalizedBaseUrl, httpClient),
            device = DeviceApi(config.normalizedBaseUrl, httpClient),
            httpClient = httpClient,
        )
    }
}
