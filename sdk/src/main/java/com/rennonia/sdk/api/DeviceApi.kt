/*
 * Wraps three device endpoints of a remote service as suspend calls on top of the inherited
 * ApiClient. Each call assembles a header map, an empty query map and the list of two auth scheme
 * names, then hands them with a JSON body to jsonRequest. The raw response is turned into a typed
 * HttpResponse by wrap. Calls share no state beyond the client built by the constructor, so they
 * can be made in any order.
 */
package com.rennonia.sdk.api

import com.rennonia.sdk.model.DeviceBaggageModel
import com.rennonia.sdk.model.DeviceModel
import com.rennonia.sdk.model.HubbleProvisionRequest
import com.rennonia.sdk.model.HubbleProvisionResponse

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import org.openapitools.client.infrastructure.ApiClient
import org.openapitools.client.infrastructure.HttpResponse
import org.openapitools.client.infrastructure.RequestConfig
import org.openapitools.client.infrastructure.RequestMethod
import org.openapitools.client.infrastructure.wrap

/**
 * Open, so callers may subclass it; every request goes through the transport configured by one of
 * the two constructors.
 */
open class DeviceApi : ApiClient {

    /**
     * baseUrl defaults to the shown host, so callers aiming at another server must pass their own;
     * the other arguments go to ApiClient unchanged.
     */
    constructor(
        baseUrl: String = "https://api.example.com",
        httpClientEngine: HttpClientEngine? = null,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
        jsonSerializer: Json = ApiClient.JSON_DEFAULT
    ) : super(
        baseUrl = baseUrl,
        httpClientEngine = httpClientEngine,
        httpClientConfig = httpClientConfig,
        jsonSerializer = jsonSerializer
    )

    /**
     * Reuses an HttpClient the caller has already configured instead of building one from an
     * engine.
     */
    constructor(
        baseUrl: String,
        httpClient: HttpClient
    ) : super(
        baseUrl = baseUrl,
        httpClient = httpClient
    )


  /**
   * The SerialName keeps the serialized form equal to the media type string; the single entry is
   * the only accepted value.
   */
  @Serializable
  enum class AcceptSyncStatus(val value: kotlin.String) {
    @SerialName(value = "application/json") applicationSlashJson("application/json")
  }

    /**
     * Sync full device status
     * Sends the device status snapshot with PUT to /v2/devices/status.
     */

    suspend fun syncStatus(
      accept: DeviceApi.AcceptSyncStatus,
      deviceModel: DeviceModel
    ): HttpResponse<Unit> {
      // Both scheme names go to jsonRequest together with requiresAuthentication = true, leaving
      // the choice of credentials to the inherited client.
      val localVariableAuthNames = listOf("sourceAppKey", "bearerAuth")

      val localVariableBody = deviceModel
            // Stays empty: none of the three endpoints sends query parameters.
            val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
            val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
          if (accept != null) {
            // For example, applicationSlashJson sets the header to "application/json".
            localVariableHeaders["Accept"] = accept.value
          }

        val response =
            jsonRequest(
                RequestConfig<kotlin.Any?>(RequestMethod.PUT, "/v2/devices/status", localVariableHeaders, requiresAuthentication = true, query = localVariableQuery),
                body = localVariableBody,
                authNames = localVariableAuthNames
            )

        // With Unit as the type argument, the caller gets status and headers but no decoded body.
        @Suppress("UNCHECKED_CAST")
        return response.wrap()
    }

    /**
     * Attach baggage
     *
     */

    suspend fun v2DeviceAttachmentsPost(
      xSourceAppKey: kotlin.String,
      deviceBaggageModel: DeviceBaggageModel
    ): HttpResponse<Unit> {
      val localVariableAuthNames = listOf("sourceAppKey", "bearerAuth")

      val localVariableBody = deviceBaggageModel
            val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
            val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
          if (xSourceAppKey != null) {
            // Sent verbatim as a header, alongside the two auth scheme names passed to
            // jsonRequest.
            localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()
          }

        val response =
            jsonRequest(
                RequestConfig<kotlin.Any?>(RequestMethod.POST, "/v2/device-attachments", localVariableHeaders, requiresAuthentication = true, query = localVariableQuery),
                body = localVariableBody,
                authNames = localVariableAuthNames
            )

        @Suppress("UNCHECKED_CAST")
        return response.wrap()
    }

    /**
     * Request Hubble provisioning for a device
     * Posts the optional provision request for the given device GUID.
     */

    suspend fun v2DevicesDeviceGuidHubbleProvisionPost(
      xSourceAppKey: kotlin.String,
      deviceGuid: kotlin.String,
      hubbleProvisionRequest: HubbleProvisionRequest? = null
    ): HttpResponse<HubbleProvisionResponse> {
      val localVariableAuthNames = listOf("sourceAppKey", "bearerAuth")

      // May be null because the provision request is optional.
      val localVariableBody = hubbleProvisionRequest
            val localVariableQuery: MutableMap<String, List<String>> = mutableMapOf()
            val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
          if (xSourceAppKey != null) {
            localVariableHeaders["X-Source-App-Key"] = xSourceAppKey.toString()
          }

        val response =
            jsonRequest(
                RequestConfig<kotlin.Any?>(RequestMethod.POST, "/v2/devices/{deviceGuid}/hubble-provision".replace("{"+"deviceGuid"+"}", "$deviceGuid"), localVariableHeaders, requiresAuthentication = true, query = localVariableQuery),
                body = localVariableBody,
                authNames = localVariableAuthNames
            )

        // Here wrap yields a response typed to HubbleProvisionResponse for the caller to read.
        @Suppress("UNCHECKED_CAST")
        return response.wrap()
    }


}
