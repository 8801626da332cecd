/*
 * Adds helpers on ApiResult: successes can be mapped while errors pass through unchanged, errors
 * render to one display line, and 401 or 403 codes count as auth failures. The JvmName exposes
 * these to Java as ApiResultKt statics.
 */
@file:JvmName("ApiResultKt")

package com.rennonia.sdk.network

import com.rennonia.sdk.model.ErrorResponse
import java.net.HttpURLConnection

inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> = when (this) {
    is ApiResult.Success -> ApiResult.Success(transform(data))
    is ApiResult.Error -> this
}

/**
 * Single-line message built from the transport text, HTTP code, [ErrorResponse] message, field errors and error code.
 */
fun ApiResult.Error.formatUserMessage(): String {
    val sb = StringBuilder()
    message.trim().takeIf { it.isNotEmpty() }?.let {
        sb.append(it)
    }
    httpCode?.let {
        sb.sepEm()
        sb.append("HTTP $it")
    }
    serverError?.message?.trim()?.takeIf { it.isNotEmpty() }?.let {
        sb.sepEm()
        sb.append(it)
    }
    serverError?.errors?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { field ->
        sb.sepEm()
        sb.append(field)
    }
    // The code follows a plain space rather than the em dash, giving output like "Bad Request —
    // HTTP 400 — Invalid email [VALIDATION]".
    serverError?.errorCode?.trim()?.takeIf { it.isNotEmpty() }?.let { code ->
        if (sb.isNotEmpty()) sb.append(' ')
        sb.append('[').append(code).append(']')
    }
    // Only when every part is empty does this fall back to the cause's message, and then to a
    // fixed text.
    return sb.toString().trim().ifBlank {
        cause?.message?.trim()?.takeIf { it.isNotEmpty() } ?: "Request failed"
    }
}

private fun StringBuilder.sepEm() {
    if (isNotEmpty()) append(" — ")
}

fun ApiResult.Error.isUnauthorized(): Boolean = httpCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
    httpCode == HttpURLConnection.HTTP_FORBIDDEN
