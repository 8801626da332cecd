/*
 * Wraps a Ktor response: status and success are read once when the wrapper is built, while the
 * body is decoded only when body() is called, and map chains a conversion onto that deferred
 * decode.
 */
package org.openapitools.client.infrastructure

import io.ktor.client.call.body
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

/**
 * A Ktor response with its body decoded on demand as [T].
 */
open class HttpResponse<T>(
    val response: io.ktor.client.statement.HttpResponse,
    private val decode: suspend (io.ktor.client.statement.HttpResponse) -> T,
) {
    val status: Int = response.status.value
    val success: Boolean = response.status.isSuccess()

    /**
     * Each call runs decode again.
     */
    suspend fun body(): T = decode(response)
}

@Suppress("UNCHECKED_CAST")
fun <T> io.ktor.client.statement.HttpResponse.wrap(type: TypeInfo): HttpResponse<T> =
    HttpResponse(this) { it.body<Any?>(type) as T }

/**
 * The reified form captures the type information of T.
 */
inline fun <reified T> io.ktor.client.statement.HttpResponse.wrap(): HttpResponse<T> = wrap(typeInfo<T>())

fun <T, V> HttpResponse<T>.map(block: T.() -> V): HttpResponse<V> =
    HttpResponse(response) { block(body()) }
