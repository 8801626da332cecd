/*
 * Success carries the payload, while Error is typed ApiResult<Nothing>, so with covariant T one
 * Error fits any result type.
 */
package com.rennonia.sdk.network

import com.rennonia.sdk.model.ErrorResponse

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>

    data class Error(
        val message: String,
        val httpCode: Int? = null,
        val serverError: ErrorResponse? = null,
        val cause: Throwable? = null,
    ) : ApiResult<Nothing>
}
