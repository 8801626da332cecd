package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the federated login request payload
 */
@Serializable
data class FederatedLoginRequest(
    @SerialName("token")
    @Required
    val token: String
)
