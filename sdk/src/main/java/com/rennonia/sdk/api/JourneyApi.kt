/*
 * Wraps four authenticated POST endpoints of the journeys API in suspend functions. Each one
 * builds a request description and hands it to the inherited ApiClient, which sends it and decodes
 * the JSON reply. Every method follows the same path: list the auth scheme names, take the request
 * model as the body, put the app key into a header and fill a RequestConfig with method and path.
 * It then calls jsonRequest and wraps the result as a typed HttpResponse. The call that creates
 * journeys from an airline payload gets a JSON array back, so it decodes through a private wrapper
 * type and maps it back to a plain list.
 */
package com.rennonia.sdk.api

import com.rennonia.sdk.model.AirlineBaggageCreateRequest
import com.rennonia.sdk.model.GenerateBagTagModel
import com.rennonia.sdk.model.JourneyAddWithBcbpRequest
import com.rennonia.sdk.model.JourneyFromAirlinePayloadRequest
import com.rennonia.sdk.model.JourneyResponse
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import org.openapitools.client.infrastructure.ApiClient
import org.openapitools.client.infrastructure.HttpResponse
import org.openapitools.client.infrastructure.RequestConfig
import org.openapitools.client.infrastructure.RequestMethod
import org.openapitools.client.infrastructure.map
import org.openapitools.client.infrastructure.wrap

/**
 * The class and all its calls are open, so a subclass can replace any single endpoint while
 * keeping the rest.
 */
open class JourneyApi : ApiClient {

    /**
     * Lets the base client build its own HttpClient from an optional engine and configuration
     * block. With no arguments it targets the default base URL and uses ApiClient.JSON_DEFAULT for
     * JSON.
     */
    constructor(
        baseUrl: String = "https://api.example.com",
        httpClientEngine: HttpClientEngine? = null,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
        jsonSerializer: Json = ApiClient.JSON_DEFAULT,
    ) : super(baseUrl, httpClientEngine, httpClientConfig, jsonSerializer)

    /**
     * Takes an already-built HttpClient instead, so engine and plugin setup happen outside this
     * class.
     */
    constructor(
        baseUrl: String,
        httpClient: HttpClient,
    ) : super(baseUrl, httpClient)

    /**
     *
     * @param xSourceAppKey
     * @param journeyFromAirlinePayloadRequest
     * @return kotlin.collections.List<JourneyResponse>
     */
    open suspend fun v2JourneysFromAirlinePayloadPost(xSourceAppKey: kotlin.String, journeyFromAirlinePayloadRequest: JourneyFromAirlinePayloadRequest) : HttpResponse<kotlin.collections.List<JourneyResponse>> {
                // These two scheme names go to jsonRequest together with the config and body; they
                // are identical for all four calls.
                val localVariableAuthNames = listOf<String>("sourceAppKey", "bearerAuth")

            val localVariableBody: kotlin.Any? = journeyFromAirlinePayloadRequest
                    // The query map stays empty for this endpoint but is still passed, so every
                    // RequestConfig has the same shape.
                    val localVariableQuery: kotlin.collections.MutableMap<kotlin.String, kotlin.collections.MutableList<kotlin.String>> = mutableMapOf<kotlin.String, kotlin.collections.MutableList<kotlin.String>>()
                    val localVariableHeaders: kotlin.collections.MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
                // The parameter is a non-null String, so this block always runs; for example "abc"
                // becomes the header X-Source-App-Key: abc.
                xSourceAppKey?.apply { localVariableHeaders["X-Source-App-Key"] = this.toString() }
        
        // requiresAuthentication is true, so the request goes out together with the auth names
        // listed above. The relative path is resolved against the base URL given in the
        // constructor.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/v2/journeys/from-airline-payload",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // The list body is decoded through a wrapper type and then unwrapped
        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap<V2JourneysFromAirlinePayloadPostResponse>().map { value }
    }

    /**
     *
     * @param xSourceAppKey
     * @param journeyAddWithBcbpRequest
     * @return JourneyResponse
     */
    open suspend fun v2JourneysFromBcbpPost(xSourceAppKey: kotlin.String, journeyAddWithBcbpRequest: JourneyAddWithBcbpRequest) : HttpResponse<JourneyResponse> {
                val localVariableAuthNames = listOf<String>("sourceAppKey", "bearerAuth")

            val localVariableBody: kotlin.Any? = journeyAddWithBcbpRequest
                    val localVariableQuery: kotlin.collections.MutableMap<kotlin.String, kotlin.collections.MutableList<kotlin.String>> = mutableMapOf<kotlin.String, kotlin.collections.MutableList<kotlin.String>>()
                    val localVariableHeaders: kotlin.collections.MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
                xSourceAppKey?.apply { localVariableHeaders["X-Source-App-Key"] = this.toString() }
        
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/v2/journeys/from-bcbp",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // The body is a single JSON object, so it decodes straight into JourneyResponse with no
        // unwrapping step.
        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap<JourneyResponse>()
    }

    /**
     *
     * @param xSourceAppKey
     * @param journeyId
     * @param airlineBaggageCreateRequest
     * @return JourneyResponse
     */
    open suspend fun v2JourneysJourneyIdAirlineBaggagesPost(xSourceAppKey: kotlin.String, journeyId: kotlin.Int, airlineBaggageCreateRequest: AirlineBaggageCreateRequest) : HttpResponse<JourneyResponse> {
                val localVariableAuthNames = listOf<String>("sourceAppKey", "bearerAuth")

            val localVariableBody: kotlin.Any? = airlineBaggageCreateRequest
                    val localVariableQuery: kotlin.collections.MutableMap<kotlin.String, kotlin.collections.MutableList<kotlin.String>> = mutableMapOf<kotlin.String, kotlin.collections.MutableList<kotlin.String>>()
                    val localVariableHeaders: kotlin.collections.MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
                xSourceAppKey?.apply { localVariableHeaders["X-Source-App-Key"] = this.toString() }
        
        // The journeyId placeholder is replaced by the decimal form of the id, so 42 gives
        // /v2/journeys/42/airline-baggages. No range check happens here, so 0 or a negative id is
        // sent as is.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/v2/journeys/{journeyId}/airline-baggages".replace("{"+"journeyId"+"}", "$journeyId"),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap<JourneyResponse>()
    }

    /**
     *
     * @param xSourceAppKey
     * @param journeyId
     * @param generateBagTagModel
     * @return JourneyResponse
     */
    open suspend fun v2JourneysJourneyIdBaggageTagsPost(xSourceAppKey: kotlin.String, journeyId: kotlin.Int, generateBagTagModel: GenerateBagTagModel) : HttpResponse<JourneyResponse> {
                val localVariableAuthNames = listOf<String>("sourceAppKey", "bearerAuth")

            val localVariableBody: kotlin.Any? = generateBagTagModel
                    val localVariableQuery: kotlin.collections.MutableMap<kotlin.String, kotlin.collections.MutableList<kotlin.String>> = mutableMapOf<kotlin.String, kotlin.collections.MutableList<kotlin.String>>()
                    val localVariableHeaders: kotlin.collections.MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
                xSourceAppKey?.apply { localVariableHeaders["X-Source-App-Key"] = this.toString() }
        
        // Same substitution as the baggage call; the reply is the whole journey, not just the
        // generated tag.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/v2/journeys/{journeyId}/baggage-tags".replace("{"+"journeyId"+"}", "$journeyId"),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        return jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap<JourneyResponse>()
    }

    /**
     * Used only to decode the list reply of v2JourneysFromAirlinePayloadPost. Its custom
     * serializer makes it read and write as a bare JSON array rather than an object with a value
     * field.
     */
    @Serializable(with = V2JourneysFromAirlinePayloadPostResponse.Companion::class)
    private class V2JourneysFromAirlinePayloadPostResponse(val value: kotlin.collections.List<JourneyResponse>) {

        companion object : KSerializer<V2JourneysFromAirlinePayloadPostResponse> {
            /**
             * Built once in the companion and reused by serialize and deserialize.
             */
            private val serializer: KSerializer<kotlin.collections.List<JourneyResponse>> =
                ListSerializer(JourneyResponse.serializer())

            /**
             * Reusing the list descriptor makes the JSON format treat this type as an array, not
             * as a class with fields.
             */
            override val descriptor: SerialDescriptor = serializer.descriptor

            /**
             * Writes only the inner list, so a wrapper holding two journeys serializes as a
             * two-element array.
             */
            override fun serialize(encoder: Encoder, obj: V2JourneysFromAirlinePayloadPostResponse) =
                serializer.serialize(encoder, obj.value)

            /**
             * Decodes the whole array first and then wraps it; an empty array [] yields a wrapper
             * with an empty list.
             */
            override fun deserialize(decoder: Decoder): V2JourneysFromAirlinePayloadPostResponse =
                V2JourneysFromAirlinePayloadPostResponse(serializer.deserialize(decoder))
        }
    }
}
