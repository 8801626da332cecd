/*
 * Serializable username and password pair; both keys must be present when decoding, since neither
 * has a default.
 */
package com.rennonia.sdk.model

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class B2BSecretLoginRequest(
    @SerialName("username")
    @Required
    val username: String,
    @SerialName("password")
    @Required
    val password: String,
)
