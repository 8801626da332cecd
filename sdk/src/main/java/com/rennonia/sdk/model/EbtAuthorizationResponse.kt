package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response containing the transaction token.
 */
@Serializable
data class EbtAuthorizationResponse(
    @SerialName(value = "transactionToken") @Required val transactionToken: String
)
