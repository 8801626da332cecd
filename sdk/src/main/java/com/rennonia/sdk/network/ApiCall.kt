/*
 * Turns a suspending generated-client request into an ApiResult rather than letting failures
 * escape. Errors arrive by two routes, a thrown Ktor ResponseException or a returned response not
 * marked successful, and both leniently parse the body as ErrorResponse.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.model.ErrorResponse
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.openapitools.client.infrastructure.HttpResponse

/**
 * Unknown keys in error bodies are ignored, so extra server fields don't make decoding fail.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * Runs [call] and maps its outcome to [ApiResult]: Ktor [ResponseException]s and unsuccessful responses
 * become [ApiResult.Error] with the parsed [ErrorResponse] if any; cancellation is rethrown.
 */
suspend fun <T> safeApiCall(
    call: suspend () -> HttpResponse<T>,
): ApiResult<T> {
    val response = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        // A decode failure, such as a non-JSON body, yields a null serverError and does not hide
        // the HTTP status.
        val serverError = runCatching {
            errorJson.decodeFromString(
                ErrorResponse.serializer(),
                e.response.bodyAsText(),
            )
        }.getOrNull()
        return ApiResult.Error(
            message = e.response.status.description,
            httpCode = e.response.status.value,
            serverError = serverError,
            cause = e,
        )
    } catch (e: Throwable) {
        return ApiResult.Error(
            message = e.message ?: e.toString(),
            cause = e,
        )
    }
    if (!response.success) {
        val serverError = runCatching {
            errorJson.decodeFromString(
                ErrorResponse.serializer(),
                response.response.bodyAsText(),
            )
        }.getOrNull()
        return ApiResult.Error(
            message = response.response.status.description,
            httpCode = response.status,
            serverError = serverError,
            cause = null,
        )
    }
    return ApiResult.Success(response.body())
}
