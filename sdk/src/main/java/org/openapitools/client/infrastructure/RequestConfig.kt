package org.openapitools.client.infrastructure

/**
 * One API call: method, path below the base URL, headers, query parameters, and whether the
 * listed auth names apply.
 */
data class RequestConfig<T>(
    val method: RequestMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val query: Map<String, List<String>> = mapOf(),
    val requiresAuthentication: Boolean,
)

enum class RequestMethod {
    POST, PUT
}
