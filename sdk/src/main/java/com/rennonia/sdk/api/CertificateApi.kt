/*
 * Sends an authenticated POST that asks for a device client certificate, using the shared request
 * machinery inherited from ApiClient. The method puts the optional request body, an empty query
 * map and the app-key header into a RequestConfig. It then passes that config and the auth scheme
 * names to jsonRequest, and wrap turns the raw result into a typed HttpResponse.
 */
package com.rennonia.sdk.api

import com.rennonia.sdk.model.DeviceClientCertificateRequest
import com.rennonia.sdk.model.DeviceClientCertificateResponse
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import kotlinx.serialization.json.Json
import org.openapitools.client.infrastructure.ApiClient
import org.openapitools.client.infrastructure.HttpResponse
import org.openapitools.client.infrastructure.RequestConfig
import org.openapitools.client.infrastructure.RequestMethod
import org.openapitools.client.infrastructure.wrap

open class CertificateApi : ApiClient {

    /**
     * Builds its own client from an optional engine, config hook and JSON serializer; the next
     * constructor instead reuses a caller-supplied HttpClient.
     */
    constructor(baseUrl: String = "https://api.example.com", httpClientEngine: HttpClientEngine? = null, httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null, jsonSerializer: Json = ApiClient.JSON_DEFAULT) : super(baseUrl, httpClientEngine, httpClientConfig, jsonSerializer)
    constructor(baseUrl: String, httpClient: HttpClient) : super(baseUrl, httpClient)

    /**
     * Requests a device client certificate.
     * @param xSourceAppKey The App Key identifying the requesting app.
     * @param deviceClientCertificateRequest  (optional)
     * @return HttpResponse<DeviceClientCertificateResponse>
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun v2AuthDeviceClientCertificatesPost(xSourceAppKey: kotlin.String, deviceClientCertificateRequest: DeviceClientCertificateRequest? = null) : HttpResponse<DeviceClientCertificateResponse> {

        // These scheme names go to jsonRequest together with requiresAuthentication = true in the
        // config below.
        val localVariableAuthNames = listOf<String>("sourceAppKey", "bearerAuth")

        // When the caller omits the request, the body stays null.
        val localVariableBody: Any? = deviceClientCertificateRequest
        val localVariableQuery: MutableMap<kotlin.String, List<kotlin.String>> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        if (xSourceAppKey != null) {
            localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()
        }

        // The config's Any? type lets it carry the nullable body.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/v2/auth/device-client-certificates",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        // The UNCHECKED_CAST suppression covers wrap's cast to
        // HttpResponse<DeviceClientCertificateResponse>.
        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

}
