package org.openapitools.client.infrastructure

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Base of the generated API classes: sends a [RequestConfig] to [baseUrl] on one Ktor client and
 * attaches the credentials of the auth names each call lists.
 */
open class ApiClient(private val baseUrl: String) {

    private lateinit var client: HttpClient

    constructor(
        baseUrl: String,
        httpClientEngine: HttpClientEngine?,
        httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
        jsonSerializer: Json,
    ) : this(baseUrl) {
        val config: HttpClientConfig<*>.() -> Unit = {
            install(ContentNegotiation) { json(jsonSerializer) }
            httpClientConfig?.invoke(this)
        }
        client = httpClientEngine?.let { HttpClient(it, config) } ?: HttpClient(config)
    }

    constructor(baseUrl: String, httpClient: HttpClient) : this(baseUrl) {
        client = httpClient
    }

    /** API keys by header name; the auth names below say which header each one goes in. */
    private val apiKeys = mutableMapOf<String, String>()

    /** Sent as `Authorization: Bearer …` on calls that list `bearerAuth`. */
    var bearerToken: String? = null

    private val apiKeyHeaders = mapOf(
        "sourceAppKey" to "X-Source-App-Key",
        "b2bSecret" to "X-B2B-Secret",
    )

    /** Sets [apiKey] on the API-key auth whose header is [keyName], or on all of them when null. */
    fun setApiKey(apiKey: String, keyName: String? = null) {
        apiKeyHeaders.values.filter { keyName == null || it == keyName }.forEach { apiKeys[it] = apiKey }
    }

    protected suspend fun <T> jsonRequest(
        requestConfig: RequestConfig<T>,
        body: Any? = null,
        authNames: List<String>,
    ): io.ktor.client.statement.HttpResponse = request(requestConfig, body, authNames, ContentType.Application.Json)

    protected suspend fun <T> request(
        requestConfig: RequestConfig<T>,
        body: Any? = null,
        authNames: List<String>,
        bodyType: ContentType? = null,
    ): io.ktor.client.statement.HttpResponse {
        val headers = requestConfig.headers.toMutableMap()
        if (requestConfig.requiresAuthentication) {
            authNames.forEach { name ->
                when (name) {
                    "bearerAuth" -> bearerToken?.let { headers["Authorization"] = "Bearer $it" }
                    in apiKeyHeaders -> apiKeyHeaders.getValue(name).let { h -> apiKeys[h]?.let { headers[h] = it } }
                    else -> throw Exception("Authentication undefined: $name")
                }
            }
        }
        return client.request {
            url(baseUrl.trimEnd('/') + "/" + requestConfig.path.trimStart('/'))
            method = HttpMethod.parse(requestConfig.method.name)
            requestConfig.query.forEach { (key, values) -> values.forEach { parameter(key, it) } }
            headers.forEach { (key, value) -> header(key, value) }
            if (body != null) {
                bodyType?.let { contentType(it) }
                setBody(body)
            }
        }
    }

    companion object {
        val JSON_DEFAULT: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
    }
}
