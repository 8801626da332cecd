/*
 * Holds the backend config, five API clients and an HttpClient in one object that repositories
 * receive. Only close() acts on the HttpClient.
 */
package com.rennonia.sdk.network.api

import com.rennonia.sdk.api.AuthApi
import com.rennonia.sdk.api.CertificateApi
import com.rennonia.sdk.api.DeviceApi
import com.rennonia.sdk.api.EBTApi
import com.rennonia.sdk.api.JourneyApi
import com.rennonia.sdk.network.BackendApiConfig
import io.ktor.client.HttpClient

class BackendApis(
    val config: BackendApiConfig,
    val authApi: AuthApi,
    val certificateApi: CertificateApi,
    val ebtApi: EBTApi,
    val journeyApi: JourneyApi,
    val deviceApi: DeviceApi,
    internal val httpClient: HttpClient,
) {
    /**
     * Closes just the HttpClient; none of the API objects gets a call here.
     */
    internal fun close() {
        httpClient.close()
    }
}
