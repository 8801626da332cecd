package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request for EBT authorization.
 */
@Serializable
data class EbtAuthorizationRequest(
    @SerialName(value = "guid") @Required val guid: String,
    @SerialName(value = "nonce") @Required val nonce: String
)
