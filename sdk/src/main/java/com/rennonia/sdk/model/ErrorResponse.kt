package com.rennonia.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error body of a failed call: a message, field errors and an error code.
 */
@Serializable
data class ErrorResponse(
    @SerialName("message")
    val message: String? = null,
    @SerialName("errors")
    val errors: List<String>? = null,
    @SerialName("errorCode")
    val errorCode: String? = null,
)
